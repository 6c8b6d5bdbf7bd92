/*
 * Captures BookLikeComment as a Gson type for convertToEntityProperty.
 */
package com.daltedex.literaturemodule.data.db.entity

import com.google.gson.reflect.TypeToken

class BookLikeCommentTypeToken: TypeToken<BookLikeComment>() {
}
