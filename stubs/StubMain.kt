// Stand-in that replaces the company's alerting server (not the real product), for tests and the
// start command: runs the stub until killed.
// Usage: StubMainKt [port=8443] [apk-file version version-code]
package com.brinenia.stub

import java.io.File

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8443)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    if (args.size in 2..3) println("Чтобы опубликовать обновление: <порт> <файл APK> <версия> <код версии>")
    if (args.size >= 4) {
        server.publishRelease(args[2], args[3].toLong(), File(args[1]).readBytes())
        println("Обновление ${args[2]} (${args[3]}): ${server.url}/downloads/latest.json")
    }
    val code = server.issueCode()
    val curl = "curl --cacert ${StubTls.pemFile.relativeToOrSelf(File("").absoluteFile)}"
    println(
        """
        |Brinenia stub (заменяет сервер оповещений компании): ${server.url}
        |Код подключения: $code
        |Ссылка для приложения: ${server.pairLink(code)}
        |Веб-ссылка: ${server.url}/connect#code=$code
        |Поднять алерт:
        |  $curl -H 'Content-Type: application/json' -d '{"title":"CPU 95% на api-1","service":"api","environment":"production","severity":"critical"}' ${server.url}/v1/webhooks/generic
        |Новый код подключения:
        |  $curl -X POST ${server.url}/v1/pairing-codes
        """.trimMargin()
    )
    Thread.currentThread().join()
}
