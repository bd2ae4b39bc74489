/*
 * Pins how the app's Json helper reads and writes values. It covers booleans taken from numbers or
 * strings, ValueEnum types carried by their value, a null enum field that leaves the other fields
 * intact, and TvEntity equality decided by serial alone.
 */
package com.selnolix.securityphone.network

import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.entity.UserEntity
import com.selnolix.securityphone.network.json.Json
import com.selnolix.securityphone.network.json.ValueEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonTest {
    /**
     * A ValueEnum for the tests, with LOW and HIGH carried as 1 and 2.
     */
    enum class Quality(override val value: Int) : ValueEnum { LOW(1), HIGH(2) }

    /**
     * Parses a UserEntity whose isPermiss holds the given raw JSON, and returns the resulting
     * isPermitted.
     */
    private fun permitted(json: String) = Json.parseObject(
        """{"userId":1,"username":"u","nickname":"n","isAdmin":false,"isPermiss":$json}""", UserEntity::class.java
    ).isPermitted

    @Test
    fun booleansAcceptNumbersAndStringsAndAreWrittenAsBooleans() {
        // 1, "1", upper-case "TRUE" and true all read as true. 0, "no" and false read as false.
        // Writing always gives a JSON boolean.
        assertEquals(listOf(true, true, true, true), listOf("1", "\"1\"", "\"TRUE\"", "true").map(::permitted))
        assertEquals(listOf(false, false, false), listOf("0", "\"no\"", "false").map(::permitted))
        assertEquals(true, Json.toJson(UserEntity(1, "u", "n", false, true)).contains("\"isPermiss\":true"))
    }

    @Test
    fun valueEnumsTravelAsTheirValue() {
        // An enum is written as its value in quotes, and it is read from either a bare number or a
        // quoted one. A value that no constant has, such as 9 or -1, reads as null instead of
        // throwing.
        assertEquals("\"2\"", Json.instance.toJson(Quality.HIGH))
        assertEquals(Quality.LOW, Json.instance.fromJson("1", Quality::class.java))
        assertEquals(Quality.HIGH, Json.instance.fromJson("\"2\"", Quality::class.java))
        assertNull(Json.instance.fromJson("\"9\"", Quality::class.java))
        assertNull(Json.instance.fromJson("\"-1\"", Quality::class.java))
    }

    class Clip(val quality: Quality?, val name: String)

    @Test
    fun aNullEnumIsReadAsNullAndTheRestStillParses() {
        val clip = Json.parseObject("""{"quality":null,"name":"door"}""", Clip::class.java)
        assertNull(clip.quality)
        assertEquals("door", clip.name)
    }

    @Test
    fun aTvIsKnownByItsSnAlsoInHashedCollections() {
        val tvs = Json.parseArray<TvEntity>(
            """[{"name":"Hall","sn":"SN-1","isPermiss":1},{"name":"Hall TV","sn":"SN-1","isPermiss":0}]""", TvEntity::class.java
        )
        // Two entries share sn SN-1 but differ in name and isPermiss, yet they compare equal and
        // hash alike. So a set keeps one of them, and a map lookup with either finds the other's
        // entry.
        assertEquals(tvs[0], tvs[1])
        assertEquals(1, tvs.toHashSet().size)
        assertEquals("Hall TV", mapOf(tvs[1] to "Hall TV")[tvs[0]])
    }
}
