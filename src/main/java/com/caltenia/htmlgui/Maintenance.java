package com.caltenia.htmlgui;

import com.caltenia.agentspace.agents.LoaderAgent;

import java.util.ArrayList;

/**
 * The configurations that can be maintained: the configuration files loaded into blocks.
 */
public final class Maintenance {

    private Maintenance() {
    }

    /**
     * A configuration: its name, class, block and the path of the part within the block.
     */
    public static class XCfgItem {
        public String name;
        public String className;
        public String blockName;
        public String path;
    }

    /**
     * There is one item per registered loader instance, in the order getInstances gives. The name
     * is the file name without its directory.
     */
    public static ArrayList<XCfgItem> getXCfgItems() {
        ArrayList<XCfgItem> items = new ArrayList<XCfgItem>();
        for (LoaderAgent.ItemInstance instance : LoaderAgent.getInstances()) {
            XCfgItem item = new XCfgItem();
            item.name = instance.getFile().getName();
            item.className = instance.getItem().configXclass;
            item.blockName = instance.getItem().blockName;
            // Set to empty rather than left null for every item.
            item.path = "";
            items.add(item);
        }
        return items;
    }
}
