/*
 * Checks the built resources under Robolectric. The first test reflects over the nested type
 * classes of the app R and the platform R. It compares each int field's id with the type and entry
 * name the resource table gives for it, and loads drawables and strings. The second test reads two
 * library R entries through their styleable arrays.
 */
package com.alvora.c2r

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Every field of every shipped R class names the resource of that type and name at its id. */
    @Test
    fun everyShippedRFieldMatchesTheResourceTable() {
        for (rClass in listOf(R::class.java, com.alvora.c2r.platform.R::class.java)) {
            for (typeClass in rClass.declaredClasses) {
                for (field in typeClass.declaredFields) {
                    // Styleable int-array fields are skipped here. Only plain int ids are checked.
                    if (field.type != Int::class.javaPrimitiveType) continue
                    // R fields are static, so no instance is passed.
                    val id = field.getInt(null)
                    val label = "${typeClass.name}.${field.name}"
                    assertEquals(label, typeClass.simpleName, context.resources.getResourceTypeName(id))
                    // Entry names with dots become underscores in field names, so an entry "a.b"
                    // matches a field a_b.
                    assertEquals(label, field.name, context.resources.getResourceEntryName(id).replace('.', '_'))
                    // Only drawables and mipmaps are loaded, and only strings are read. Other
                    // types are checked by name alone.
                    when (typeClass.simpleName) {
                        "drawable", "mipmap" -> assertNotNull(label, context.getDrawable(id))
                        "string" -> assertTrue(label, context.getString(id).isNotBlank())
                    }
                }
            }
        }
    }

    /** The two build-time filters for linking against framework-res API 29 keep the library R fields. */
    @Test
    fun api29FiltersKeepLibraryRFields() {
        val item = androidx.core.R.styleable.ColorStateListItem
        val lStar = androidx.core.R.styleable.ColorStateListItem_android_lStar
        // lStar is an index into the attribute array, so it must be in range before item[lStar] is
        // read.
        assertTrue(lStar in item.indices)
        assertEquals("android_lStar", context.resources.getResourceEntryName(item[lStar]))
        val palette = androidx.compose.material3.R.style.mc3_palette
        // The TypedArray is recycled in finally, even when the assertion throws.
        val a = context.resources.newTheme().obtainStyledAttributes(palette, androidx.compose.material3.R.styleable.mc3_palette)
        try {
            assertTrue(a.hasValue(androidx.compose.material3.R.styleable.mc3_palette_mc3_primary_40))
        } finally {
            a.recycle()
        }
    }
}
