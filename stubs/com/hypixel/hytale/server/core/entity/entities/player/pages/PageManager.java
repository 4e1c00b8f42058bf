// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Console;
import standin.UiScreen;

/** A player's open page, and the client's copy of it. */
public class PageManager {
    private final String owner;
    private InteractiveCustomUIPage<?> customPage;
    private UiScreen screen;

    public PageManager(String owner) {
        this.owner = owner;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        if (customPage != null) customPage.manager = null;
        customPage = page;
        page.manager = this;
        screen = new UiScreen(owner, "ui");
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        screen.apply(commands, events, true);
    }

    /**
     * This stub ignores the page argument and always closes the custom page; the real manager
     * shows whichever built-in page is passed.
     */
    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        if (customPage != null) customPage.manager = null;
        customPage = null;
        screen = null;
        Console.print("[" + owner + "] page closed");
    }

    void update(InteractiveCustomUIPage<?> page, UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (page == customPage && screen != null) screen.apply(commands, events, clear);
    }

    public InteractiveCustomUIPage<?> getCustomPage() {
        return customPage;
    }

    public UiScreen getScreen() {
        return screen;
    }
}
