/*
 * Captures BookExtra as a Gson type for BookExtra.convertToEntityProperty.
 */
package com.daltedex.literaturemodule.data.db.entity

import com.google.gson.reflect.TypeToken

class BookExtraTypeToken : TypeToken<BookExtra>()
