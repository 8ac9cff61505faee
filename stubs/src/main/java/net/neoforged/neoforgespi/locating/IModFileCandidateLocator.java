// Stand-in for the mod loader's IModFileCandidateLocator: no registry serves it; only what the mod
// calls.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.ILaunchContext;

public interface IModFileCandidateLocator {

    void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline);
}
