/*
 * Returns the reflected type of non-null Double each time this zero-argument function is invoked.
 */
package com.torbetra.container.inhost

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object TorbeTraInHostModuleDefinitionLambda63AsyncFunction10 : () -> KType {
  override fun invoke() = typeOf<Double>()
}
