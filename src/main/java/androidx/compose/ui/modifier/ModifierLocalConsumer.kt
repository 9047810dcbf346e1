package androidx.compose.ui.modifier

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier

/**
 * An interface that can read values from an ancestor using [ModifierLocal]s.
 */
@Stable
interface ModifierLocalConsumer : Modifier.Element {
    /**
     * A callback that is where you have the [scope] where you can read [ModifierLocal]s.
     */
    fun onModifierLocalsUpdated(scope: ModifierLocalReadScope)
}
