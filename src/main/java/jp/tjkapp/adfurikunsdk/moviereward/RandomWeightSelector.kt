package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Random

/** Draws entries at random in proportion to their weights; each drawn entry leaves the pool. */
class RandomWeightSelector {
    class Entity(val key: String, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()
    private val random = Random()

    fun add(key: String, weight: Int, userdata: Any?) {
        entities.add(Entity(key, weight, userdata))
    }

    fun nextEntity(): Entity? {
        val total = entities.sumOf { maxOf(it.weight, 0) }
        if (total <= 0) return null
        var pick = random.nextInt(total)
        val entity = entities.first { pick -= maxOf(it.weight, 0); pick < 0 }
        entities.remove(entity)
        return entity
    }
}
