/*
 * Pairs work that yields a value of type T with the handler that receives it.
 */
package judi.com.kottlinbase

/**
 * A task for runTask: execute runs off the main thread, onComplete gets its result on the main
 * thread.
 */
interface Callback<T> {
    fun execute(): T

    fun onComplete(result: T)
}
