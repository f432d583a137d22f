package com.velnevia.pic.edit.util

/** Undo/redo history; null stands for the starting state before the first push. */
class UndoStack<T> {
    private val states = ArrayList<T>()
    private var index = -1

    /** Adds a new state, dropping any redo tail. */
    fun push(state: T) {
        while (states.size > index + 1) states.removeAt(states.size - 1)
        states.add(state)
        index++
    }

    fun canUndo(): Boolean = index >= 0

    fun canRedo(): Boolean = index < states.size - 1

    /** Steps back and returns the state now current (null = starting state). */
    fun undo(): T? {
        if (canUndo()) index--
        return current()
    }

    fun redo(): T? {
        if (canRedo()) index++
        return current()
    }

    fun current(): T? = states.getOrNull(index)
}
