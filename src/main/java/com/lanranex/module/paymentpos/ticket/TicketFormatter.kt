package com.lanranex.module.paymentpos.ticket

/** Builds whole ticket lines, each ending in "\n", for a ticket of [WIDTH] characters. */
object TicketFormatter {
    const val WIDTH = 32

    fun line(text: String): String = text + "\n"

    /** Left text, then the right text aligned to the width; at least one space between them. */
    fun twoColumns(left: String, right: String): String =
        left + " ".repeat(maxOf(1, WIDTH - left.length - right.length)) + right + "\n"

    /** Text longer than the width is left as is. */
    fun centeredLine(text: String): String = " ".repeat(maxOf(0, (WIDTH - text.length) / 2)) + text + "\n"

    fun emptyLine(): String = "\n"

    fun separator(char: String): String = char.repeat(WIDTH) + "\n"

    /** Splits on "\n" and word-wraps each piece at the width; words longer than the width are cut. */
    fun wrapLines(text: String): List<String> = text.split("\n").flatMap { piece ->
        val lines = mutableListOf<String>()
        var current = ""
        piece.split(" ").forEach { word ->
            var rest = word
            while (rest.length > WIDTH) {
                if (current.isNotEmpty()) {
                    lines.add(current)
                    current = ""
                }
                lines.add(rest.take(WIDTH))
                rest = rest.drop(WIDTH)
            }
            current = when {
                current.isEmpty() -> rest
                current.length + 1 + rest.length <= WIDTH -> "$current $rest"
                else -> {
                    lines.add(current)
                    rest
                }
            }
        }
        lines.add(current)
        lines
    }
}
