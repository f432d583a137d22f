/*
 * Callable object that prints each integer it receives to standard output.
 */
package com.velnevia.pic.edit.dialog

internal object IntPrinter : (Int) -> Unit {
    override fun invoke(p1: Int) {
        System.out.println(p1)
    }
}
