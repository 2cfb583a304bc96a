package fit.vitruve.vitruve.presentation.utils

/**
 * This class is needed in order to register all dependencies with the right registration feature, in AppDependenciesManager.
 * In order to know if all the dependencies were registered properly, all the registrations are inside the
 * registerDependencies method, which also registers this dummy class, so when that class is registered,
 * "hasDependencyRegistered" returns true for it, allowing the caller to know if
 * the configuration has been done or not.
 */
class Dummy
