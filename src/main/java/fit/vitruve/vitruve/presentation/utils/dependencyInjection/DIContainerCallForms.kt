package fit.vitruve.vitruve.presentation.utils.dependencyInjection

import kotlin.reflect.KClass

/**
 * The call forms the app uses beside the KClass extensions of DIContainerKt; each hands on to them.
 */
fun <T : Any> hasDependencyRegistered(klass: KClass<T>) = klass.hasDependencyRegistered()

fun <T : Any> register(klass: KClass<T>, function: (() -> T)? = null) = klass.register(function)

fun <T : Any> registerSingleton(klass: KClass<T>, function: (() -> T)? = null) =
    klass.registerSingleton(function)

inline fun <reified T : Any> registerSingleton(noinline function: (() -> T)? = null) =
    T::class.registerSingleton(function)

fun <T : Any> getInjected(klass: KClass<T>): T = klass.injected

@JvmName("getInjectedOf")
fun <T : Any> KClass<T>.getInjected(): T = this.injected

inline fun <reified T : Any> getInjected(): T = T::class.injected
