package com.brinenia.app

internal const val ATTENTION_CHANNEL = "attention_alarm"

internal const val ATTENTION_ID = 7102
