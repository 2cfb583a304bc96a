/*
 * Registers and resolves dependencies as extensions on KClass, all sharing DIContainer's map. The
 * injected getter first calls AppDependenciesManager.registerDependencies, then either runs a
 * registered builder or reads a singleton's lazy value. For an unregistered class it builds one
 * reflectively through constructDefaultValue, which resolves constructor parameters through
 * injected again and caches its builder with register. SessionData is handled apart: registering
 * it as a singleton saves its state, and a lookup while it is unregistered restores it or restarts
 * at the loading screen. Any failure during resolution is reported to Crashlytics, logged and ends
 * the process.
 */
@file:JvmName("DIContainerKt")

package fit.vitruve.vitruve.presentation.utils.dependencyInjection

import android.content.Intent
import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.AppDependenciesManager
import fit.vitruve.vitruve.presentation.utils.GlobalApplication
import fit.vitruve.vitruve.presentation.views.initialLoadingScreen.InitialLoadingScreenActivity

import kotlin.reflect.KClass
import kotlin.system.exitProcess

/**
 * True for either kind of entry, builder or singleton.
 */
fun <T : Any> KClass<T>.hasDependencyRegistered() =
    DIContainer.dependencies[this.java] != null

/**
 * A second registration replaces the first. Without a function, each lookup builds reflectively,
 * and the !! throws when no constructor fits.
 */
fun <T : Any> KClass<T>.register(function: (() -> T)? = null) {
    val builder = function
        ?: ({
            this.constructDefaultValue()!!
        })

    DIContainer.dependencies[this.java] =
        DIContainer.DIType.InstanceBuilder(builder)
}

/**
 * The lazy wrapper builds the instance on the first injected read and shares it afterwards.
 */
fun <T : Any> KClass<T>.registerSingleton(function: (() -> T)? = null) {
    DIContainer.dependencies[this.java] =
        DIContainer.DIType.SingleInstance(
            lazy(function ?: ({
                this.constructDefaultValue()!!
            }))
        )

    if (this == SessionData::class) {
        // For SessionData the supplied function is also called right here, separately from the
        // lazy value, so its state can be saved.
        val instance = function?.invoke()

        if (instance != null && instance is SessionData) {
            GlobalApplication.saveSessionDataState(instance)
        }
    }
}

/**
 * Returns null only when a class has neither a constructor with parameters nor one without.
 */
fun <T : Any> KClass<T>.constructDefaultValue(): T? {
    var instance: T? = null
    var builder: (() -> T)? = null

    if (this.java.isInterface) {
        // An interface resolves to its "Default<Name>" implementation in the same package
        this
            .qualifiedName
            ?.split(".")
            ?.toMutableList()
            ?.let { possibleClassAddress ->
                val className = possibleClassAddress.last()
                // For example, a.b.Repo becomes a.b.DefaultRepo. Class.forName throws if that
                // class does not exist.
                possibleClassAddress[possibleClassAddress.lastIndex] = "Default$className"

                builder = {
                    (Class.forName(possibleClassAddress.joinToString(".")))
                        .kotlin
                        .injected as T
                }

                instance = builder?.invoke()
            }
    } else {
        this.java.constructors
            .firstOrNull {
                // Only the first public constructor taking parameters is tried; a no-argument
                // constructor is the fallback.
                it.parameterTypes.isNotEmpty()
            }
            ?.let { constructor ->
                for (parameterType in constructor.parameterTypes) {
                    // Parameters outside the app's package must already be registered. An
                    // unregistered Int or String parameter throws here, before anything is built.
                    if (!parameterType
                            .name
                            .contains("fit.vitruve.vitruve".removeSuffix(".pre"))
                        && DIContainer.dependencies[parameterType] == null
                    ) {
                        throw IllegalArgumentException(
                            "We can't resolve primitive types or unregistered external types ($parameterType)"
                        )
                    }
                }

                builder = {
                    val params = constructor
                        .parameterTypes
                        .map {
                            // Each parameter goes back through injected, so nested dependencies
                            // are resolved the same way.
                            it
                                .kotlin
                                .injected
                        }
                        .toTypedArray()

                    constructor.isAccessible.let { oldAccuracy ->
                        constructor.isAccessible = true
                        // Accessibility is enabled only for this call and restored afterwards.
                        val instance = constructor.newInstance(*params) as T
                        constructor.isAccessible = oldAccuracy
                        instance
                    }

                }
                // The builder runs once now to return an instance and is kept for caching.
                instance = builder?.invoke()
            }
            ?: run {
                (this.java.constructors
                    .firstOrNull { it.parameterTypes.isEmpty() }
                    ?: this.java.declaredConstructors
                        .firstOrNull { it.parameterTypes.isEmpty() })
                    ?.let { constructorWithoutParameter ->

                        builder = {
                            constructorWithoutParameter.isAccessible.let { oldAccuracy ->
                                constructorWithoutParameter.isAccessible = true
                                // The declared constructors searched as the fallback include
                                // non-public ones, so a private no-argument constructor can be
                                // used here.
                                val instance =
                                    constructorWithoutParameter.newInstance() as T
                                constructorWithoutParameter.isAccessible = oldAccuracy
                                instance
                            }
                        }
                        instance = builder?.invoke()
                    }
            }
    }

    // Caches the builder as a non-singleton registration of a class not registered yet, so later
    // lookups skip the reflective search but still build a fresh instance each time; a singleton's
    // entry, whose lazy value is being built here, is kept.
    instance?.let {
        if (builder != null && !this.hasDependencyRegistered()) {
            register(builder)
        }
    }

    // A null result makes injected throw ClassNotFoundException.
    return instance
}

val <T : Any> KClass<T>.injected: T
    get() {
        // Runs on every access, before the map is read.
        AppDependenciesManager.registerDependencies()
        if (this == SessionData::class && !this.hasDependencyRegistered()) {
            GlobalApplication.restoreSessionDataState()
            // if the session was not saved successfully, then we need to neutralize it, with its requiring components
            if (!this.hasDependencyRegistered()) {
                // The EXIT extra reaches the loading screen, which is started in a cleared task.
                // The process then exits with status 1.
                val i = Intent(GlobalApplication.appContext, InitialLoadingScreenActivity::class.java)
                // NEW_TASK is needed to start an activity from the application context, and
                // CLEAR_TASK drops the existing back stack.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                i.putExtra("EXIT", true)
                GlobalApplication.appContext.startActivity(i)
                exitProcess(1)
            }
        }

        return try {
            when (val type = DIContainer.dependencies[this.java]) {
                is DIContainer.DIType.InstanceBuilder -> {
                    // A builder entry yields a new instance on each read.
                    type.builder.invoke()
                }
                is DIContainer.DIType.SingleInstance ->
                    type.instance.value

                // Building the class also registers its builder, so the next lookup skips the
                // constructor search.
                null -> this.constructDefaultValue()
                    ?: throw ClassNotFoundException("DIContainer doesn't contain ${this.java}")
            } as T
        } catch (e: Throwable) {
            runCatching {
                // Wrapped in runCatching so a failure to report does not stop the logging and
                // exit.
                Firebase.crashlytics.recordException(e)
            }

            Log.e("DI", e.message ?: "error!")

            // Every resolution error ends the process instead of returning.
            exitProcess(1)
        }
    }

