/*
 * Returns the reflected type of nullable String, so its nullability differs from plain String.
 */
package com.torbetra.container.inhost

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object TorbeTraInHostModuleDefinitionLambda63AsyncFunction38 : () -> KType {
  override fun invoke() = typeOf<String?>()
}
