/*
 * Four sign-in methods, each paired with a fixed title string.
 */
package fit.vitruve.vitruve.presentation.models.analytics

enum class LoginType(val title: String){
    PASSWORD("password"),
    APPLE("apple.com"),
    GOOGLE("google.com"),
    FACEBOOK("facebook.com")
}
