/*
 * Checks the per-session services the bridge puts behind JavaFX: clipboard copies and pastes stay
 * within the session that made them, and file and directory choosers hand their request to a
 * handler registered for the session and return its answer. It also checks that a modal stage runs
 * a nested event loop on the FX thread. The session is chosen either by running code through
 * Fx.inSession or by the session of the stage that receives input.
 */
package com.sun.glass.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.glass.ui.Application;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SessionServicesTest {

    @Test
    void clipboardTextReachesItsOwnSessionOnly() {
        List<String> copiedA = new CopyOnWriteArrayList<>(), copiedB = new CopyOnWriteArrayList<>();
        // Listeners are registered before any copy so that the first copy is observed.
        JavaFXClipboards.setTextListener("c6a", copiedA::add);
        JavaFXClipboards.setTextListener("c6b", copiedB::add);
        TextField fieldA = new TextField(), fieldB = new TextField();
        VaadinView viewA = Fx.view("c6a", Fx.show("c6a", new StackPane(fieldA), 100, 30));
        VaadinView viewB = Fx.view("c6b", Fx.show("c6b", new StackPane(fieldB), 100, 30));

        Fx.inSession("c6a", () -> {
            ClipboardContent content = new ClipboardContent();
            content.putString("copied in a");
            // Runs inside session c6a, so only that session's listener receives the text.
            return Clipboard.getSystemClipboard().setContent(content);
        });
        assertEquals(List.of("copied in a"), copiedA);
        assertEquals(List.of(), copiedB);

        // Queues paste text for session c6a only; session c6b has none, so its paste leaves the
        // field empty.
        JavaFXClipboards.pasted("c6a", "pasted in a");
        int ctrl = JavaFXBridgeEventRouter.buildModifierMask(false, true, false, false);
        // Each field sits in its own stage, and focus owners are kept per scene, so both fields
        // end up focused.
        Fx.call(() -> { fieldA.requestFocus(); fieldB.requestFocus(); return null; });
        // The modifier from the second flag makes "v" the paste shortcut in each view's own
        // session.
        Fx.key(viewA, "v", "KeyV", ctrl);
        Fx.key(viewB, "v", "KeyV", ctrl);
        assertEquals("pasted in a", Fx.call(fieldA::getText));
        assertEquals("", Fx.call(fieldB::getText));
    }

    @Test
    void fileDialogsAskTheSessionsHandler() {
        List<JavaFXFileDialogs.Request> requests = new CopyOnWriteArrayList<>();
        File chosen = new File("/tmp/chosen.txt");
        // The handler answers at once with the chosen file and index 1, the position of the Images
        // filter in the chooser's filter list.
        JavaFXFileDialogs.setHandler("f8", (request, callback) -> {
            requests.add(request);
            callback.accept(new JavaFXFileDialogs.Result(List.of(chosen), 1));
        });
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Pick");
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Text", "*.txt"),
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg"));

        // With a null owner, the dialog goes to the handler of the session set on the FX thread.
        assertEquals(chosen, Fx.inSession("f8", () -> chooser.showOpenDialog(null)));
        assertEquals(chooser.getExtensionFilters().get(1), chooser.getSelectedExtensionFilter());
        assertEquals(chosen, Fx.inSession("f8", () -> chooser.showSaveDialog(null)));
        DirectoryChooser folders = new DirectoryChooser();
        folders.setTitle("Folder");
        assertEquals(chosen, Fx.inSession("f8", () -> folders.showDialog(null)));
        assertEquals(List.of(JavaFXFileDialogs.Kind.OPEN, JavaFXFileDialogs.Kind.SAVE, JavaFXFileDialogs.Kind.DIRECTORY),
                requests.stream().map(JavaFXFileDialogs.Request::kind).toList());
        assertEquals(List.of("Pick", "Pick", "Folder"), requests.stream().map(JavaFXFileDialogs.Request::title).toList());
        // Filters reach the handler as a description plus a pattern list, in the chooser's order.
        assertEquals(new JavaFXFileDialogs.Filter("Images", List.of("*.png", "*.jpg")), requests.get(0).filters().get(1));

        // With no handler for that session, the open dialog returns null instead of a file.
        assertNull(Fx.inSession("f8-none", () -> chooser.showOpenDialog(null)));
    }

    @Test
    void modalStageWaitsInANestedLoopAndInvokeAndWaitRunsOnTheFxThread() {
        List<String> order = new CopyOnWriteArrayList<>();
        Fx.inSession("m9", () -> {
            Stage modal = new Stage();
            modal.initModality(Modality.APPLICATION_MODAL);
            // Queued before showAndWait, so the task can only run inside the nested loop that
            // showAndWait enters, and closing the modal there ends that loop.
            Platform.runLater(() -> {
                order.add("other task");
                modal.close();
            });
            modal.showAndWait();
            order.add("returned");
            return null;
        });
        // The order proves the queued task ran while showAndWait was still waiting.
        assertEquals(List.of("other task", "returned"), order);

        boolean[] onFxThread = new boolean[1];
        // Called from the test thread; the array lets the lambda record a value the test can read
        // after the call returns.
        Application.invokeAndWait(() -> onFxThread[0] = Platform.isFxApplicationThread());
        assertTrue(onFxThread[0]);
    }
}
