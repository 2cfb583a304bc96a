/*
 * Global map from Java class to its provider: a builder run per request, or one lazily built
 * shared instance.
 */
package fit.vitruve.vitruve.presentation.utils.dependencyInjection

internal object DIContainer {
    val dependencies = HashMap<Class<*>, DIType>()

    sealed class DIType {
        class InstanceBuilder(
            val builder: () -> Any
        ) : DIType()

        class SingleInstance(
            val instance: Lazy<Any>
        ) : DIType()
    }
}
