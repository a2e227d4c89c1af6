// Stand-in for Fabric Loader's Mixin platform agent: tells Mixin the side is CLIENT.
package standin.agent;

import java.util.Collection;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.util.Constants;

public class StandInPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    public StandInPlatformAgent() {
    }

    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        // The side is always CLIENT, even on a dedicated server launch, whereas Fabric Loader
        // reports the side it was started on.
        return Constants.SIDE_CLIENT;
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return null;
    }
}
