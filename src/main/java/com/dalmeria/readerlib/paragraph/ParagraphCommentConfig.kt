/*
 * Hit-tests a touch point against one line's paragraph rectangle, built from the start and end
 * points stored for that line.
 */
package com.dalmeria.readerlib.paragraph

import com.dalmeria.readerlib.model.ParagraphData

object ParagraphCommentConfig {

	const val TAG = "PARAGRAPH_COMMENT"

	fun isTouchDownInParagraph(paragraphData: ParagraphData, lineCount: Int, x: Float, y: Float): Boolean {
		val page = paragraphData.info[lineCount] ?: return false
		if (paragraphData.paragraphId == 0) return false

		val pointStartX = page.paragraphStart?.x ?: 0f
		val pointStartY = page.paragraphStart?.y ?: 0f

		val pointEndX = page.paragraphEnd?.x ?: 0f
		val pointEndY = page.paragraphEnd?.y ?: 0f

		// Missing points default to 0, so an empty or inverted box never matches; the end edges
		// are exclusive.
		return pointEndX > pointStartX && pointEndY > pointStartY && x in pointStartX..<pointEndX && y >= pointStartY && y < pointEndY
	}

}
