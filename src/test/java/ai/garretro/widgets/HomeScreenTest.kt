/*
 * Checks that the signed-out home screen lists the catalogue under its two headers. It also checks
 * that every generated R id names a resource of the same type and name in the built app.
 */
package ai.garretro.widgets

import ai.garretro.widgets.home.WidgetCatalogue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @After
    fun close() = Host.close()

    @Test
    fun opensSignedOutWithSignInAndBothCatalogueLists() {
        val screen = Host.open().get()
        val texts = Host.texts(screen)
        assertTrue(texts.containsAll(listOf("Widgets", "Not signed in", "Sign In", "Widgets this app provides", "Not built yet")))
        assertNotNull(Host.tagged(screen, "sign-in"))
        // The two clocks under the first header, the seven others under the second with their labels.
        val provides = texts.indexOf("Widgets this app provides")
        val notYet = texts.indexOf("Not built yet")
        // Texts between the two headers confine the clock check to the first list.
        assertEquals(listOf("Clock · digital", "Clock · analog"), texts.subList(provides, notYet).filter { it.startsWith("Clock") })
        val pending = texts.subList(notYet, texts.size)
        // Every entry after the first two must appear under Not built yet.
        WidgetCatalogue.entries.drop(2).forEach { assertTrue(it.name, it.name in pending) }
        // Among the pending entries, two carry the label Next and five carry Not yet.
        assertEquals(listOf(2, 5), listOf("Next", "Not yet").map { label -> pending.count { it == label } })
    }

    @Test
    fun everyIdInRNamesTheSameResourceInTheBuiltApk() {
        val resources = Host.app.resources
        R::class.java.declaredClasses.forEach { type ->
            type.declaredFields.forEach { field ->
                val id = field.getInt(null)
                assertEquals(type.simpleName, resources.getResourceTypeName(id))
                // Resource names may contain dots, which become underscores in R field names.
                assertEquals(field.name, resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
