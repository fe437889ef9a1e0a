// Stand-in for Mixin's CallbackInfo: handed to each @Inject handler.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Has no cancel(), unlike Mixin's CallbackInfo.
 */
public class CallbackInfo {
}
