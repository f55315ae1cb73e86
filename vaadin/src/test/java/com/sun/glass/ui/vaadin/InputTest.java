/*
 * Drives real JavaFX controls through a VaadinView's mouse, key, scroll and menu entry points and
 * checks what the controls did, reading their state back on the FX thread through Fx.call. Each
 * test uses its own session id, so the windows it shows and looks up never mix with those of other
 * tests sharing the started toolkit. Tests whose effects may land after dispatch returns, such as
 * scrolling, popup closing, drops and cursor changes, poll with Fx.waitFor instead of asserting at
 * once.
 */
package com.sun.glass.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.glass.events.MouseEvent;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager.WindowInfo;

import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InputTest {

    /** Controls need a started toolkit, so it starts before any test makes one. */
    @BeforeAll
    static void startToolkit() {
        // Referencing Fx runs its static initializer, which starts the platform before any control
        // is constructed on the test thread.
        Fx.call(() -> null);
    }

    @Test
    void pressAndReleaseOnAButtonRunsItsActionAndTwoMakeADoubleClick() {
        AtomicInteger actions = new AtomicInteger();
        List<Integer> clickCounts = new CopyOnWriteArrayList<>();
        Button button = new Button("Go");
        button.setOnAction(e -> actions.incrementAndGet());
        button.setOnMouseClicked(e -> clickCounts.add(e.getClickCount()));
        Stage stage = Fx.show("i2", new StackPane(button), 120, 60);
        VaadinView view = Fx.view("i2", stage);

        // Fx.click waits for the FX queue, so the action has already run when it returns.
        Fx.click(view, button);
        assertEquals(1, actions.get());
        // A second press and release at the same point counts as the second click of a double
        // click, giving click counts 1 then 2.
        Fx.click(view, button);
        assertEquals(List.of(1, 2), clickCounts);
    }

    @Test
    void typedKeysFillTheFocusedFieldAndShortcutsAct() {
        TextField field = new TextField();
        Stage stage = Fx.show("i3", new StackPane(field), 160, 40);
        VaadinView view = Fx.view("i3", stage);
        // Key events go to the scene's focus owner, so the field must hold focus before typing.
        Fx.call(() -> { field.requestFocus(); return null; });

        Fx.key(view, "h", "KeyH", 0);
        // The modifier from the first flag does not stop the character from being typed, so the
        // text becomes "hI".
        Fx.key(view, "I", "KeyI", JavaFXBridgeEventRouter.buildModifierMask(true, false, false, false));
        assertEquals("hI", Fx.call(field::getText));
        // With the second flag set, "a" acts as a shortcut instead of typing: it selects the whole
        // text and adds nothing.
        Fx.key(view, "a", "KeyA", JavaFXBridgeEventRouter.buildModifierMask(false, true, false, false));
        assertEquals("hI", Fx.call(field::getSelectedText));
    }

    @Test
    void wheelScrollsAScrollPane() {
        // Content 1000 px tall inside a 100 px viewport leaves room to scroll, and the vertical
        // value starts at zero.
        ScrollPane pane = new ScrollPane(new Rectangle(50, 1000));
        Stage stage = Fx.show("i4", pane, 100, 100);
        Fx.view("i4", stage).dispatchScrollEvent(50, 50, 0, -40, 0, 0, 0, 0, 0, 1.0, 1.0);
        // Polled because the scroll may apply after dispatch returns; any value above zero shows
        // the wheel moved the content.
        Fx.waitFor(() -> Fx.call(pane::getVvalue) > 0);
    }

    @Test
    void contextMenuIsAnOwnedPopupClosedByAPressOutsideOnly() {
        Label label = new Label("menu here");
        // The label fills the 200 by 100 stage, so both the menu request at (10, 10) and the press
        // at (190, 90) land on it.
        label.setMinSize(200, 100);
        ContextMenu menu = new ContextMenu(new MenuItem("One"), new MenuItem("Two"));
        label.setContextMenu(menu);
        Stage stage = Fx.show("i5", new StackPane(label), 200, 100);
        VaadinView view = Fx.view("i5", stage);

        view.dispatchMenuEvent(10, 10, false);
        // The menu opens as its own window in the same session, so the test waits for that window
        // to register and render.
        Fx.waitFor(() -> Fx.info("i5", menu) != null && Fx.info("i5", menu).hasFrame());
        WindowInfo popup = Fx.info("i5", menu);
        assertTrue(popup.isPopup());
        assertEquals(Fx.info("i5", stage).getWindowId(), popup.getOwnerWindowId());
        // A press at (5, 5) in the popup's own view is inside the menu and must leave it open.
        Fx.mouse((VaadinView) popup.getViewRef(), MouseEvent.DOWN, 5, 5);
        assertTrue(Fx.call(menu::isShowing));
        Fx.mouse(view, MouseEvent.DOWN, 190, 90);
        // A press in the owner stage outside the popup closes the menu, possibly after dispatch
        // returns.
        Fx.waitFor(() -> !Fx.call(menu::isShowing));
    }

    @Test
    void dragAndDropCarriesTheContentAndReportsTheMode() {
        Label source = new Label("drag me");
        Label target = new Label("drop here");
        List<Object> dropped = new CopyOnWriteArrayList<>();
        source.setOnDragDetected(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString("payload");
            source.startDragAndDrop(TransferMode.COPY).setContent(content);
        });
        target.setOnDragOver(e -> e.acceptTransferModes(TransferMode.COPY));
        target.setOnDragDropped(e -> {
            dropped.add(e.getDragboard().getString());
            e.setDropCompleted(true);
        });
        source.setOnDragDone(e -> dropped.add(e.getTransferMode()));
        Stage stage = Fx.show("i7", new HBox(40, source, target), 240, 40);
        VaadinView view = Fx.view("i7", stage);
        // The 40 px spacing separates source and target, so the drag path crosses from one label
        // into the other.
        double[] from = Fx.center(source), to = Fx.center(target);

        Fx.mouse(view, MouseEvent.DOWN, from[0], from[1]);
        // A short first drag lets the source detect the gesture and start the drag before the
        // pointer reaches the target.
        Fx.mouse(view, MouseEvent.DRAG, from[0] + 10, from[1]);
        Fx.mouse(view, MouseEvent.DRAG, to[0], to[1]);
        Fx.mouse(view, MouseEvent.DRAG, to[0] + 1, to[1]);
        Fx.mouse(view, MouseEvent.UP, to[0] + 1, to[1]);
        // The drop handler adds the string and the done handler adds the mode, so two entries mean
        // both ran, in that order.
        Fx.waitFor(() -> dropped.size() == 2);
        assertEquals(List.of("payload", TransferMode.COPY), dropped);

    }

    @Test
    void cursorOfTheNodeUnderThePointerReachesTheListener() {
        Rectangle hand = new Rectangle(100, 100);
        hand.setCursor(Cursor.HAND);
        Stage stage = Fx.show("i11", new VBox(hand), 100, 100);
        List<Integer> cursors = new CopyOnWriteArrayList<>();
        JavaFXBridgeWindowManager.lookup("i11")
                .addCursorChangeListener(Fx.info("i11", stage).getWindowId(), cursors::add);
        Fx.mouse(Fx.view("i11", stage), MouseEvent.MOVE, 50, 50);
        // Moving over the hand-cursor rectangle should report the glass pointing-hand code; polled
        // since the update may arrive after the move returns.
        Fx.waitFor(() -> cursors.contains(com.sun.glass.ui.Cursor.CURSOR_POINTING_HAND));
    }
}
