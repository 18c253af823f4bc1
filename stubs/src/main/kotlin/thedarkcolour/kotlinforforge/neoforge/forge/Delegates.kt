// Stand-in for KotlinForForge's property delegates: `val x by holder` reads a registry holder (any Supplier).
package thedarkcolour.kotlinforforge.neoforge.forge

import java.util.function.Supplier
import kotlin.reflect.KProperty

operator fun <T> Supplier<T>.getValue(thisRef: Any?, property: KProperty<*>): T = get()
