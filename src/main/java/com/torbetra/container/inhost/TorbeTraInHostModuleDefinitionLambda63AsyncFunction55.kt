/*
 * Returns the reflected type of non-null Int on every call to invoke.
 */
package com.torbetra.container.inhost

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object TorbeTraInHostModuleDefinitionLambda63AsyncFunction55 : () -> KType {
  override fun invoke() = typeOf<Int>()
}
