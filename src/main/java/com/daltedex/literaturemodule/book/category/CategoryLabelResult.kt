package com.daltedex.literaturemodule.book.category

/** The classification groups with their labels (CategoryService.getBookClassifyGroup). */
class CategoryLabelResult {
    var groups: List<CategoryGroup>? = null
}
