package net.nend.android.xml;

public enum ParseError {

    /** No error */
    NONE,

    /** ParserConfigurationException */
    PARSE_CONFIGURATION_EXCEPTION,

    /** SAXException */
    SAX_EXCEPTION,

    /** IOException */
    IO_EXCEPTION
}
