/*
 * Function object that builds a new CheckUpdate on each call.
 */
package com.talnetor.examinationtreasure.common

internal object CheckUpdateCreator : () -> CheckUpdate {
    override operator fun invoke(): CheckUpdate = CheckUpdate()
}
