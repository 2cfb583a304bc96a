package fit.vitruve.vitruve.presentation.utils.extensions

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Maps every element at once, each in its own coroutine, and keeps the order; the first failure
 * cancels the others and is thrown.
 */
suspend fun <A, B> Iterable<A>.parallelMap(transform: suspend (A) -> B): List<B> = coroutineScope {
    map { async { transform(it) } }.awaitAll()
}
