package androidx.compose.ui.modifier

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier

/**
 * Elements of a Modifier chain implementing this interface are providers of a value
 * associated with the [ProvidableModifierLocal] given by [key].
 */
@Stable
interface ModifierLocalProvider<T> : Modifier.Element {
    /**
     * The key that can be used to retrieve some value.
     */
    val key: ProvidableModifierLocal<T>

    /**
     * The value to associate to the [key].
     */
    val value: T
}
