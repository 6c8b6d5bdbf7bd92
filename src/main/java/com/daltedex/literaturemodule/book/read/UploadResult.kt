package com.daltedex.literaturemodule.book.read

/** The server's answer to an upload of reading records (MineService.uploadReadRecord). */
class UploadResult {
    var success: Boolean = false
}
