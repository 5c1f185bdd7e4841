/*
 * Returns the reflected type of non-null Long on every call to invoke.
 */
package com.torbetra.container.inhost

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object TorbeTraInHostModuleDefinitionLambda63AsyncFunction53 : () -> KType {
  override fun invoke() = typeOf<Long>()
}
