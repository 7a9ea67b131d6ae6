/*
 * Single-argument function that ignores its argument and always returns null.
 */
package com.brinenia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object AlertNoItemKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
