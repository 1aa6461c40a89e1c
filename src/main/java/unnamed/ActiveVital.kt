/*
 * Shares one mutable string list across the program; it stays null until something assigns it.
 */
package unnamed

import java.util.ArrayList

object ActiveVital {
    var activeVitals: ArrayList<String>? = null
}
