package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The select screen's face pages (KfAlpha.loadFaceData) when a page is flipped while a face of the
 * page that scrolls out is still loading. Four pages of 32 characters; the first face of the last
 * page is a named pipe, so its loader stays inside the read until the test writes the picture.
 */
class CharaSelectPageTest extends StandInKfAlpha {

    @TempDir
    Path dir;

    private KfAlpha kfa;
    private CharaFile[] list;
    private File pipe;

    @BeforeEach
    void setUp() throws Exception {
        kfa = KfAlpha.kfa;
        kfa.tmpThreadArray = new Thread[2][2];
        kfa.gameState = 2;
        kfa.maxPage = 4;
        kfa.config = CharaFile.config = new Config();

        File alpha = new File(getClass().getResource("/chara/alpha").toURI());
        Path slow = Files.createDirectory(dir.resolve("slow"));
        pipe = slow.resolve("face.bmp").toFile();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        list = new CharaFile[128];
        for (int i = 0; i < list.length; i++) {
            list[i] = new CharaFile(i == 96 ? slow.toFile() : alpha);
        }
        kfa.config.charaFileList = list;
    }

    @Test
    void flipWhileAFirstLoaderReadsKeepsTheNewPage() throws Exception {
        // Side 0 on page 0 loads page 3 (from 96, the pipe) as its previous page; side 1 stays on
        // pages 0 to 2.
        kfa.config.selectNo = new int[] {0, 32};
        FaceData[][][] pages = new FaceData[2][3][];
        call("loadFaceData", new Class<?>[] {FaceData[][].class, FaceData[][].class}, pages[0], pages[1]);
        flipAndCheck(pages[0]);
    }

    /**
     * Flips side 0 from page 0 to page 1 while the face at 96 is read: the array of page 3 is
     * cleared and becomes the next page, 2 (from 64). Once the read ends, that page must hold
     * page 2's faces alone.
     */
    private void flipAndCheck(FaceData[][] pages) throws Exception {
        Thread held = loaderInRead();
        call("loadFaceData", new Class<?>[] {FaceData[][].class, int.class, int.class}, pages, 0, 1);
        kfa.tmpThreadArray[0][1].join(10000);

        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(new File(list[0].charaDir, "face.bmp").toPath()));
        }
        held.join(10000);

        for (int i = 0; i < 32; i++) {
            assertSame(list[64 + i].getFaceData(), pages[2][i], "next page, icon " + i);
        }
    }

    /** Waits until the only face loader left is the one reading the pipe. */
    private static Thread loaderInRead() throws InterruptedException {
        for (int n = 0; n < 1000; n++) {
            List<Thread> loaders = new ArrayList<>();
            Thread.getAllStackTraces().forEach((t, stack) -> {
                if (t.getClass().getEnclosingClass() == KfAlpha.class) {
                    loaders.add(t);
                }
            });
            if (loaders.size() == 1) {
                for (StackTraceElement e : loaders.get(0).getStackTrace()) {
                    if (e.getClassName().equals(FaceData.class.getName())) {
                        return loaders.get(0);
                    }
                }
            }
            Thread.sleep(10);
        }
        return fail("no loader waits on the piped face.bmp");
    }

    private void call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = KfAlpha.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(kfa, args);
    }
}
