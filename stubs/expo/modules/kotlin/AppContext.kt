// Stand-in for the Expo runtime's AppContext: what a module reads of its host, here the React
// context that the host hands in (null while React has none).
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
