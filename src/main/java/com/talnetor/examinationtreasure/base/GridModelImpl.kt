/*
 * Wraps a string as a grid item whose tag is that string.
 */
package com.talnetor.examinationtreasure.base

import com.talnetor.examinationtreasure.common.GridItemModel

data class GridModelImpl(val text : String) : GridItemModel {
    override fun getTag(): String = text
}
