package anne;

import brs.props.Props;

/**
 * Stand-in for the node's blockchain processor, which is not part of this program. It only
 * answers the annode mode, from the setting node.annodeMode.
 */
public class BlockchainProcessorImpl {
    public int getANNODEMODE() {
        return ANNE.getPropertyService().getInt(Props.ANNODE_MODE);
    }
}
