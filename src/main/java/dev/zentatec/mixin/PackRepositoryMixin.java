package dev.zentatec.mixin;

import dev.zentatec.ZentaTecClient;

import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackRepository.class)
public class PackRepositoryMixin {
    /**
     * Rescans before every pack repository reload; ZentaTecClient keeps the reload that its own
     * refresh starts from nesting a second preflight.
     */
    @Inject(method = "reload", at = @At("HEAD"))
    private void zentatec$prepareForReload(CallbackInfo callbackInfo) {
        // At HEAD this runs before the body of reload, so files the rescan writes under
        // resourcepacks/ already exist when reload lists packs.
        ZentaTecClient.prepareForReload();
    }
}
