/*
 * Carries the HTTP status code alongside the server's error message.
 */
package com.brinenia.app

class ApiException(val status: Int, message: String) : Exception(message)
