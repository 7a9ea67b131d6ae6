package com.brinenia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Resolves the content type of the item at the given index.
class AlertItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>, private val items: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * The boxed index must be a Number, or this throws ClassCastException. An index outside items
     * also throws.
     */
    override fun invoke(index: Any?): Any? =
        invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
