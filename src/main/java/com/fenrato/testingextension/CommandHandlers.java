/*
 * Maps a command name to a new handler. handlerForCommand walks a fixed array of handler classes
 * and reads each one's HandlesCommand value. On the first exact match it builds that class
 * reflectively through its constructor that takes a DependencyProvider. It passes the provider
 * that PluginDependencies holds for the running instrumentation, so
 * PluginDependencies.getDependencyProvider must run first or handlers are given null.
 */
package com.fenrato.testingextension;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testingextension.ctrl.CtrlGetElementsCommandHandler;
import com.fenrato.testingextension.ctrl.CtrlHighlightElementCommandHandler;
import com.fenrato.testingextension.ctrl.CtrlSubscribeCommandHandler;
import com.fenrato.testingextension.ctrl.CtrlUnsubscribeCommandHandler;

import java.lang.reflect.Constructor;

/**
 * Finds the handler for a command by its @HandlesCommand name.
 */
final class CommandHandlers {
    /**
     * Every class here must carry HandlesCommand, since the lookup reads the annotation with no
     * null check. To add a command, add its handler class here. If two classes share a name, the
     * earlier one wins.
     */
    private static final Class<?>[] HANDLER_CLASSES = {
            AutomateWebCommandHandler.class,
            CloseCommandHandler.class,
            ElementExistsCommandHandler.class,
            ElementVisibleCommandHandler.class,
            GetPropertyValueCommandHandler.class,
            PressHardwareKeyCommandHandler.class,
            PressSoftwareKeyCommandHandler.class,
            ScreenshotCommandHandler.class,
            SelectRowCommandHandler.class,
            SetDateCommandHandler.class,
            CtrlGetElementsCommandHandler.class,
            CtrlHighlightElementCommandHandler.class,
            CtrlSubscribeCommandHandler.class,
            CtrlUnsubscribeCommandHandler.class,
    };

    private CommandHandlers() {
    }

    /**
     * A new handler made with the running provider, or null for an unknown command.
     */
    static CommandHandler handlerForCommand(String command) {
        for (Class<?> handlerClass : HANDLER_CLASSES) {
            // The match is exact and case-sensitive. A null command never equals a name, so it
            // falls through to the null return.
            if (handlerClass.getAnnotation(HandlesCommand.class).value().equals(command)) {
                try {
                    // Most handler constructors are package-private.
                    Constructor<?> constructor = handlerClass.getDeclaredConstructor(DependencyProvider.class);
                    // Lets the call reach constructors that are not public, such as
                    // package-private ones in the ctrl package.
                    constructor.setAccessible(true);
                    // Each call builds a new instance, so no handler state carries from one
                    // command to the next.
                    return (CommandHandler) constructor.newInstance(PluginDependencies.getRunningDependencyProvider());
                } catch (ReflectiveOperationException e) {
                    // A missing one-argument constructor, or a constructor that throws, surfaces
                    // as an unchecked error rather than null. This keeps a broken registration
                    // apart from an unknown command.
                    throw new IllegalStateException("Cannot create the handler for " + command, e);
                }
            }
        }
        return null;
    }
}
