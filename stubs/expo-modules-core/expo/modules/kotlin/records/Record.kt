// Stand-in for Expo modules core: a JS object converted field by field into a Kotlin class.
package expo.modules.kotlin.records

interface Record

/** Marks a property of a [Record] that is filled from the JS object's key of the same name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
