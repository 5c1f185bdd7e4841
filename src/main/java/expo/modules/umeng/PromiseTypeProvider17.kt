/*
 * Returns the reflected KType of Promise each time it is invoked.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider17 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
