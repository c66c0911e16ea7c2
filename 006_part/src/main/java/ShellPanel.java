/*
 * Shell lifecycle: create from a class, mount a peer, expose progress, report start.
 */
import java.awt.Component;

public interface ShellPanel {

    boolean isActive();

    Object createShell(Class appletClass) throws Exception;

    void mountShellPeer(Object peer, Component box);

    Component getProgressComponent();

    void shellStarted();


}
