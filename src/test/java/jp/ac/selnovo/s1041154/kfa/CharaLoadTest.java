package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finds the test characters under src/test/resources/chara the way the game does (Config's folder
 * search) and loads each one into a Chara the way KfAlpha.charaLoad does, without opening a
 * window. Also checks the reseeding that keeps both ends of a network battle drawing the same
 * random numbers.
 */
class CharaLoadTest extends StandInKfAlpha {

    @Test
    void searchFindsAndLoadsBothTestCharacters() throws Exception {
        Config config = searchTestCharacters();

        assertNotNull(config.charaFileList);
        String[] names = Arrays.stream(config.charaFileList).map(CharaFile::getName).toArray(String[]::new);
        assertArrayEquals(new String[] {"alpha", "beta"}, names);

        // As charaLoad: command notes, face, and the Chara itself.
        for (int side = 0; side < 2; side++) {
            CharaFile file = config.charaFileList[side];
            int colorNum = 0;
            file.getCommandStr(colorNum);
            FaceData face = file.getFaceData(colorNum);
            assertNotNull(face, file.getName() + ": face.bmp");
            assertEquals(160, face.getFace().getWidth());
            assertEquals(32, face.getIcon().getWidth());
            assertEquals(64, face.getName().getWidth());

            Chara chara = file.getChara(side, colorNum);
            assertNotNull(chara, file.getName() + ": getChara");
            assertCharaIsComplete(file.getName(), chara);
        }
    }

    @Test
    void charaWithoutFinishImageSurvivesTheNetworkCopy() throws Exception {
        // As charaLoad under a NetSyncronizer: the loaded Chara is serialized for the peer. The
        // test characters and the default skin have no finish.bmp, so flashImage is null.
        Chara chara = searchTestCharacters().charaFileList[0].getChara(0, 0);
        assertNull(chara.flashImage);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(chara);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertNull(((Chara) in.readObject()).flashImage);
        }
    }

    @Test
    void motionListsWithAnEmptyShotLevelOrAStrayAlternativeStillLoad(@TempDir Path dir) throws Exception {
        searchTestCharacters();
        Path alpha = Path.of(getClass().getResource("/chara/alpha").toURI());
        // A maxshotnum of level markers alone, and a '+' alternative before any numbered motion:
        // each is skipped and the rest of alpha's list loads.
        String[][] variants = {
            {"maxshotnum:##", null},
            {null, "+ 2 30 1 1 0 99 0 1 0 1 4 -1 N 0 - 0 0001 110050010000 000000000000 000000000000"},
        };
        for (int v = 0; v < variants.length; v++) {
            Path chara = Files.createDirectories(dir.resolve("chara" + v));
            try (var files = Files.list(alpha)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, chara.resolve(f.getFileName()));
                }
            }
            List<String> lines = new ArrayList<>(Files.readAllLines(chara.resolve("motion.lst")));
            if (variants[v][0] != null) {
                lines.set(0, variants[v][0]);
            }
            if (variants[v][1] != null) {
                lines.add(2, variants[v][1]);
            }
            Files.write(chara.resolve("motion.lst"), lines);

            CharaFile file = new CharaFile(chara.toFile());
            Chara loaded = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> file.getChara(0, 0));
            assertNotNull(loaded, "variant " + v);
            assertCharaIsComplete("variant " + v, loaded);
        }
    }

    @Test
    void filesInSubfoldersAreFoundWhateverTheirCase(@TempDir Path dir) throws Exception {
        // As a voice.lst entry naming "voice/hit.wav", or a skin file in a subfolder of the skin.
        Path file = Files.createFile(Files.createDirectories(dir.resolve("Voice")).resolve("Hit.WAV"));
        CharaFile folder = new CharaFile(dir.toFile());
        assertEquals(file.toFile(), folder.getFile("voice/hit.wav"));

        searchTestCharacters().skinDir = folder;
        assertEquals(file.toFile(), CharaFile.getSkinFile2("voice/hit.wav"));
    }

    /**
     * As KfAlpha.init: a fresh Config shared with CharaFile, the folder search and the one
     * SystemSprite; characters then load on the thread recorded in tmpThread, as in charaLoad.
     */
    private Config searchTestCharacters() throws Exception {
        Config config = new Config();
        CharaFile.config = config;
        config.charaPath = new File(getClass().getResource("/chara").toURI());
        config.searchCharaPath();
        CharaFile.systemSprite = new SystemSprite(KfAlpha.kfa, config.useAlpha);
        KfAlpha.kfa.tmpThread = Thread.currentThread();
        return config;
    }

    /** What a demo battle needs: stand, walk, an attack that can hit, hit reactions, win, lose. */
    private static void assertCharaIsComplete(String name, Chara chara) {
        Commandlist cl = chara.commandlist;
        Motion stand = systemMotion(cl, Commandlist.STANDING);
        assertNotNull(stand, name + ": [11] standing");
        assertEquals(Motion.stateSTAND, stand.stateNum, name + ": standing state");
        assertNotNull(systemMotion(cl, Commandlist.DEBUT), name + ": [00] round start");
        assertNotNull(systemMotion(cl, Commandlist.WIN), name + ": [20] win");
        assertNotNull(systemMotion(cl, Commandlist.LOSE), name + ": [21] lose");
        for (int code = Commandlist.STA_S_C; code <= Commandlist.JMP_C6; code++) {
            Motion hit = systemMotion(cl, code);
            assertNotNull(hit, name + ": [" + code + "] hit reaction");
            assertTrue(hit.isDamage(), name + ": [" + code + "] is a damage motion");
        }

        Command forward = keyCommand(cl, 4112);
        assertNotNull(forward, name + ": walk forward (6)");
        assertEquals(Motion.stateFORWARD, forward.motion.stateNum);
        assertNotNull(keyCommand(cl, 65536), name + ": neutral (n)");

        assertEquals(1, cl.buttonCommand.length, name + ": one button command");
        Motion attack = cl.buttonCommand[0].motion;
        assertTrue(attack.isAttack(), name + ": k starts an attack");
        // Some motion of the attack opens the hit window with a box and damage.
        Motion active = attack;
        for (int i = 0; i < 8 && active.hitNum != 1; i++) {
            active = active.nextMot;
        }
        assertEquals(1, active.hitNum, name + ": attack opens the hit window");
        assertFalse(active.att1.isEmpty(), name + ": attack box");
        assertTrue(active.damage > 0, name + ": attack damage");
        assertTrue(active.guard < 9, name + ": attack can hit");

        // Pictures 0..5 of pattern.pat exist and have opaque pixels in at least two colours.
        Sprite sprite = chara.mainCharaObj.sprite;
        for (int pic = 0; pic <= 5; pic++) {
            assertNotNull(sprite.images[pic], name + ": picture " + pic);
        }
        assertTrue(sprite.dist[0] > 1 && sprite.dist[1] > 1 && sprite.dist[2] > 1,
                name + ": colour spread " + Arrays.toString(sprite.dist));
    }

    @Test
    void reseedingWithTheSameSeedRepeatsTheDraws() {
        // More draws than the 1024-entry table holds, so the index wraps.
        KFutil.setRandom(12345L);
        int[] first = new int[3000];
        for (int i = 0; i < first.length; i++) {
            first[i] = KFutil.random();
        }
        int direct = KFutil.random(1000);
        long directLong = KFutil.randomLong(1L << 40);

        KFutil.setRandom(12345L);
        int[] second = new int[3000];
        for (int i = 0; i < second.length; i++) {
            second[i] = KFutil.random();
        }
        assertArrayEquals(first, second);
        // The bounded draws come from the generator itself, not the table, and repeat too.
        assertEquals(direct, KFutil.random(1000));
        assertEquals(directLong, KFutil.randomLong(1L << 40));
    }

    private static Motion systemMotion(Commandlist cl, int code) {
        for (Command c : cl.sysCommand) {
            if (c.command[0] == code) {
                return c.motion;
            }
        }
        return null;
    }

    private static Command keyCommand(Commandlist cl, int key) {
        for (Command c : cl.keyCommand) {
            if (c.command.length == 1 && c.command[0] == key) {
                return c;
            }
        }
        return null;
    }
}
