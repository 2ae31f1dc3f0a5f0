// Stand-in for React Native's Android library (not served by the registry): the application that owns a ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
