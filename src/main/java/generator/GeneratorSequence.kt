/*
 * Builds a lazy sequence that starts with seed() and gets each next item by passing the previous
 * one to nextFunction. It ends at the first null. Each iterator keeps its own state, so seed runs
 * again for every new iteration.
 */
package generator

internal class GeneratorSequence<T: Any>(private val seed: () -> T?, private val nextFunction: (T) -> T?): Sequence<T> {

    override fun iterator(): Iterator<T> {
        return object : Iterator<T> {
            private var nextItem: T? = null
            /**
             * -2 not started, -1 the item was taken and the next is still to compute, 0 ended, 1
             * an item is ready.
             */
            private var nextState: Int = -2

            private fun calcNext() {
                // nextItem still holds the previous item, since next() leaves it in place.
                nextItem = if (nextState == -2) seed() else nextFunction(nextItem!!)
                nextState = if (nextItem == null) 0 else 1
            }

            override fun next(): T {
                if (nextState < 0)
                    calcNext()

                if (nextState == 0)
                    throw NoSuchElementException()
                val result = nextItem as T
                // Do not clean nextItem -- need to keep state for getting next value
                nextState = -1
                return result
            }

            override fun hasNext(): Boolean {
                if (nextState < 0)
                    calcNext()
                return nextState == 1
            }
        }
    }
}
