package com.dalvevex.client.mixin;

import com.dalvevex.client.sound.DalveVexParrotDanceManager;

import net.minecraft.world.entity.animal.parrot.Parrot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets vanilla parrots dance to DalveVex music.
 */
@Mixin(Parrot.class)
public abstract class ParrotMixin {
    /**
     * Adds DalveVex music as an additional dancing trigger.
     *
     * @param callback callback populated with vanilla's result and possibly replaced by this hook
     */
    @Inject(method = "isPartyParrot", at = @At("RETURN"), cancellable = true)
    private void dalvevex$includeDalveVexMusic(CallbackInfoReturnable<Boolean> callback) {
        // Only a false vanilla result is changed, so vanilla dancing is never overridden and the
        // nearby lookup is skipped when the parrot already dances. The cast through Object is
        // needed because the mixin class is not a Parrot at compile time.
        if (!callback.getReturnValueZ() && DalveVexParrotDanceManager.isDalveVexMusicNearby((Parrot) (Object) this)) {
            callback.setReturnValue(true);
        }
    }
}
