/*
 * Reads SVG path data token by token and replays it onto an Android Path. It tracks the pen
 * position, the current subpath's start and the last control point, which relative, closing and
 * smooth-curve commands need. parse creates a fresh Path and arc helper, while parseInto draws
 * onto ones the caller supplies. Parsing stops at the first malformed token and returns the path
 * drawn so far with an error message. The cursor stays with the instance, so a second parse on the
 * same object starts at the end of the data and returns the start error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

/**
 * Parses SVG path data into an android Path. cursor always points at the last character used, so
 * every read first steps forward by one. Tabs are turned into spaces up front, so spaces, tabs and
 * commas act as separators.
 */
internal class PathDataParser(inputPathData: String) {
    /**
     * Starting one before the first character lets the first read's step forward land on index 0.
     */
    private var cursor = -1
    private val pathData = inputPathData.replace("\t", " ")

    // Looks past spaces to see whether the next token is a command letter
    // (trailing spaces count as one, so the next readCommand reaches the end of the data)
    private fun hasCommandAhead(cursor: Int): Boolean {
        if (cursor + 1 >= pathData.length) return true
        val nextChar = pathData[cursor + 1]
        if (nextChar == ' ') {
            return hasCommandAhead(cursor + 1)
        }
        // Any of the 26 ASCII letters counts here, in either case, whether or not parseInto
        // handles it.
        return "qwertyuioplkjhgfdsazxcvbnm".contains(nextChar.lowercaseChar())
    }

    private fun hasNext(): Boolean {
        return cursor + 1 < pathData.length
    }

    /**
     * Returns the next non-separator character without checking that it is a letter, or null once
     * the data is used up; the cursor is left on the returned character.
     */
    private fun readCommand(): Char? {
        cursor++
        skipSeparators()
        if (cursor >= pathData.length) {
            return null
        }
        return pathData[cursor]
    }

    /**
     * Reads the longest run of an optional leading minus, digits and at most one dot, and leaves
     * the cursor on its last character: for "-5-3" it returns -5 and the next call returns -3, and
     * for "1.5.5" it returns 1.5 and then 0.5.
     */
    private fun readNumber(): Float? {
        cursor++
        skipSeparators()
        val startIndex = cursor

        if (startIndex >= pathData.length) {
            return null
        }

        var charCursor = startIndex
        var cycle = true
        var foundDecimal = false
        while (cycle && charCursor < pathData.length) {
            val char = pathData[charCursor]
            // && binds tighter than ||, so a minus is accepted only as the first character, while
            // digits are accepted anywhere.
            if (charCursor == startIndex && char == '-' || "0123456789".contains(char)) {
                charCursor += 1
            } else if (char == '.' && !foundDecimal) {
                charCursor += 1
                foundDecimal = true
            } else {
                cycle = false
            }
        }

        val number = pathData.substring(startIndex, charCursor)
        // When no number is found here, for example at a letter or a lone minus, the result is
        // null, and the cursor still moves to just before the character where reading stopped.
        return number.toFloatOrNull()
                .also {
                    cursor = charCursor - 1
                }
    }

    private fun skipSeparators() {
        while (cursor < pathData.length && (pathData[cursor] == ' ' || pathData[cursor] == ',')) {
            cursor++
        }
    }

    fun parse(): PathParserResult {
        val path = Path()
        val arcProvider = ArcProvider()
        return parseInto(path, arcProvider)
    }

    fun parseInto(path: Path, arcProvider: ArcProvider): PathParserResult {
        // prevX/prevY hold the last control point, which S and T reflect; after non-curve commands
        // they equal the pen, so the reflection lands on the pen itself.
        var prevX = 0f
        var prevY = 0f
        var currentX = 0f
        var currentY = 0f
        // startX/startY mark the current subpath's start, which Z restores to the pen.
        var startX = 0f
        var startY = 0f
        var endX = 0f
        var endY = 0f
        // Leading separators are skipped, so "  M1 2" is accepted; empty or blank data gives null
        // and the start error below.
        var command = readCommand()

        if (command != 'm' && command != 'M') {
            return PathParserResult(path, "SVG must start with m or M")
        }
        // Trace for "M10 20 l5 0 z": M moves to (10,20) and sets the start, and the lookahead then
        // sees l. l draws to (15,20), and z closes the path and returns the pen to (10,20). With
        // nothing after z, readCommand passes the end and the loop stops.
        while (cursor < pathData.length) {
            when (command) {
                'm', 'M' -> {
                    endX = readNumber() ?: return PathParserResult(path, "M/m command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "M/m command must have an Y value")

                    // A relative first move adds to the zero pen, so m and M behave alike at the
                    // start.
                    if (command == 'm') {
                        endX += currentX
                        endY += currentY
                    }

                    path.moveTo(endX, endY)

                    prevX = endX
                    prevY = endY

                    currentX = prevX
                    currentY = prevY

                    startX = currentX
                    startY = currentY

                    // Further coordinate pairs after a move are implicit line commands
                    command = if (command == 'm') 'l' else 'L'
                }
                'l', 'L' -> {
                    endX = readNumber() ?: return PathParserResult(path, "L/l command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "L/l command must have an Y value")

                    if (command == 'l') {
                        endX += currentX
                        endY += currentY
                    }

                    path.lineTo(endX, endY)

                    currentX = endX
                    currentY = endY

                    prevX = currentX
                    prevY = currentY
                }
                'z', 'Z' -> {
                    path.close()
                    currentX = startX
                    currentY = startY
                }
                'a', 'A' -> {
                    // The flags are read as ordinary numbers, so each needs its own separator, and
                    // they are passed to arcProvider as floats.
                    val rx = readNumber() ?: return PathParserResult(path, "A/a command must have an rx value")
                    val ry = readNumber() ?: return PathParserResult(path, "A/a command must have an ry value")
                    val rotation = readNumber() ?: return PathParserResult(path, "A/a command must have an xAxisRotation value")
                    val largeArcFlag = readNumber() ?: return PathParserResult(path, "A/a command must have an largeArcFlag value")
                    val sweepFlag = readNumber() ?: return PathParserResult(path, "A/a command must have an sweepFlag value")
                    endX = readNumber() ?: return PathParserResult(path, "A/a command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "A/a command must have an Y value")

                    if (command == 'a') {
                        endX += currentX
                        endY += currentY
                    }

                    // The arc starts at the pen position from before the endpoint update below.
                    arcProvider.addArc(path, currentX, currentY, rx, ry, rotation, largeArcFlag, sweepFlag, endX, endY)

                    currentX = endX
                    currentY = endY

                    prevX = currentX
                    prevY = currentY
                }
                'h', 'H' -> {
                    endX = readNumber() ?: return PathParserResult(path, "H/h command must have an X value")

                    // Horizontal lines keep y, so only endX can be relative: 'h5' from (10,20)
                    // draws to (15,20).
                    if (command == 'h') {
                        endX += currentX
                    }

                    path.lineTo(endX, currentY)

                    currentX = endX

                    prevX = currentX
                    prevY = currentY
                }
                'v', 'V' -> {
                    endY = readNumber() ?: return PathParserResult(path, "V/v command must have an Y value")

                    if (command == 'v') {
                        endY += currentY
                    }

                    path.lineTo(currentX, endY)

                    currentY = endY

                    prevX = currentX
                    prevY = currentY
                }
                'c', 'C' -> {
                    val oX1 = readNumber() ?: return PathParserResult(path, "C/c command must have an x1 value")
                    val oY1 = readNumber() ?: return PathParserResult(path, "C/c command must have an y1 value")
                    val oX2 = readNumber() ?: return PathParserResult(path, "C/c command must have an x2 value")
                    val oY2 = readNumber() ?: return PathParserResult(path, "C/c command must have an y2 value")
                    endX = readNumber() ?: return PathParserResult(path, "C/c command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "C/c command must have an Y value")

                    val x1: Float
                    val y1: Float
                    val x2: Float
                    val y2: Float

                    // For c, every control point and the endpoint are offsets from the pen at the
                    // start of this segment: from (10,10), 'c 1 2 3 4 5 6' gives controls (11,12)
                    // and (13,14) and the end (15,16).
                    if (command == 'c') {
                        x1 = currentX + oX1
                        y1 = currentY + oY1
                        x2 = currentX + oX2
                        y2 = currentY + oY2
                        endX += currentX
                        endY += currentY
                    } else {
                        x1 = oX1
                        y1 = oY1
                        x2 = oX2
                        y2 = oY2
                    }

                    path.cubicTo(x1, y1, x2, y2, endX, endY)

                    currentX = endX
                    currentY = endY

                    // The second control point is kept so that a following S can reflect it.
                    prevX = x2
                    prevY = y2
                }
                's', 'S' -> {
                    // First control point is the reflection of the previous one
                    val x1 = currentX * 2f - prevX
                    // For example, with current (10,10) and prev (8,6) the reflected point is
                    // (12,14); after a line, prev equals current, so the point is the pen itself.
                    val y1 = 2f * currentY - prevY
                    var x2 = readNumber() ?: return PathParserResult(path, "S/s command must have an x2 value")
                    var y2 = readNumber() ?: return PathParserResult(path, "S/s command must have an y2 value")
                    endX = readNumber() ?: return PathParserResult(path, "S/s command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "S/s command must have an Y value")

                    // The reflected point was computed before this offset step, so it is already
                    // absolute for both s and S.
                    if (command == 's') {
                        x2 += currentX
                        y2 += currentY
                        endX += currentX
                        endY += currentY
                    }

                    path.cubicTo(x1, y1, x2, y2, endX, endY)

                    currentX = endX
                    currentY = endY

                    prevX = x2
                    prevY = y2
                }
                'q', 'Q' -> {
                    var x1 = readNumber() ?: return PathParserResult(path, "Q/q command must have an x1 value")
                    var y1 = readNumber() ?: return PathParserResult(path, "Q/q command must have an y1 value")
                    endX = readNumber() ?: return PathParserResult(path, "Q/q command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "Q/q command must have an Y value")

                    if (command == 'q') {
                        x1 += currentX
                        y1 += currentY
                        endX += currentX
                        endY += currentY
                    }

                    path.quadTo(x1, y1, endX, endY)

                    currentX = endX
                    currentY = endY

                    // The control point is kept so that a following T can reflect it; a following
                    // S reflects it too.
                    prevX = x1
                    prevY = y1
                }
                't', 'T' -> {
                    // Control point is the reflection of the previous one
                    val x1 = currentX * 2f - prevX
                    val y1 = 2f * currentY - prevY

                    endX = readNumber() ?: return PathParserResult(path, "T/t command must have an X value")
                    endY = readNumber() ?: return PathParserResult(path, "T/t command must have an Y value")

                    if (command == 't') {
                        endX += currentX
                        endY += currentY
                    }

                    path.quadTo(x1, y1, endX, endY)

                    currentX = endX
                    currentY = endY

                    prevX = x1
                    prevY = y1
                }
                else -> {
                    // This branch is also reached when Z is followed by a number, since that digit
                    // is then read as the command.
                    return PathParserResult(path, "Encountered unknown path command: $command")
                }
            }

            // Without a new command letter the previous command repeats, except Z, which takes no
            // values, so whatever follows it is read as the next command
            if (!hasNext()) {
                // Nothing is left, so this read moves the cursor past the end, which ends the
                // loop.
                command = readCommand()
            } else if (hasCommandAhead(cursor) || command == 'z' || command == 'Z') {
                // Otherwise the command is kept, so "L1 2 3 4" draws two lines from one letter.
                command = readCommand()
            }

        }

        // Reached only when every token was consumed; the error is null.
        return PathParserResult(path, null)
    }
}
