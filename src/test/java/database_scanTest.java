/*
 * Tests database_scan's FASTA pipeline through its static methods. Each test writes input into a
 * JUnit temporary folder and reads the returned output paths back as lines. main is checked end to
 * end, and digest, removeExceptionalChar, divide and removeOverlap are checked one step at a time;
 * the dbscan subfolder is created before main or divide runs.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class database_scanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each string becomes one line, and the file lives under the per-test temporary root.
     */
    private File write(String name, String... lines) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private List<String> read(String path) throws IOException {
        return Files.readAllLines(new File(path).toPath());
    }

    /**
     * Used where a test ignores line order and duplicates.
     */
    private Set<String> set(String... lines) {
        return new HashSet<String>(Arrays.asList(lines));
    }

    @Test
    public void mainWritesTargetAndDecoyPeptides() throws IOException {
        File dbscan = tmp.newFolder("dbscan");
        File fasta = write("in.fasta",
                ">sp|P1|T1", "PEPTIDEKAAAAAAR",
                ">sp|P2|T2", "CCCCCCKXDDDDDR",
                ">XXX_sp|P1|D1", "AAAAAARMR",
                ">XXX_sp|P2|D2", "WWWWWWK");

        database_scan.main(new String[] {fasta.getPath()});

        // Output names are the input name plus one suffix per stage.
        String prefix = dbscan.getPath() + "/in.fasta.";
        // Pieces from P2 containing X are dropped, so only CCCCCCK survives; P1 yields PEPTIDEK,
        // AAAAAAR and their join.
        assertEquals(set("PEPTIDEK", "PEPTIDEKAAAAAAR", "AAAAAAR", "CCCCCCK"),
                new HashSet<String>(read(prefix + "target.digest.excepChar.0.rmv.done")));
        // AAAAAAR is missing from the decoys because the targets hold it, and MR is too short.
        assertEquals(set("AAAAAARMR", "WWWWWWK"),
                new HashSet<String>(read(prefix + "decoy.digest.excepChar.0.rmv.done")));
        assertEquals(set("in.fasta.target.digest.excepChar.0.rmv.done", "in.fasta.decoy.digest.excepChar.0.rmv.done"),
                set(dbscan.list()));
    }

    @Test
    public void digestJoinsMissedCleavagesAndSkipsHeaders() throws IOException {
        File fasta = write("d.fasta", ">header", "AKBRC", "GGK");

        // Each line is cut after K or R on its own, so C and GGK stay apart, and neighbouring
        // pieces AK, BR, C are joined into AKBR, BRC and AKBRC.
        assertEquals(Arrays.asList("AK", "AKBR", "AKBRC", "BR", "BRC", "C", "GGK"),
                read(database_scan.digest(fasta.getPath())));
    }

    @Test
    public void removeExceptionalCharDropsResiduesAndLengths() throws IOException {
        // 45 residues long, the longest length kept; ACDEF at 5 and len45 plus S at 46 fall
        // outside.
        String len45 = "ACDEFGHIKL".repeat(4) + "MNPQR";
        File digested = write("e.digest",
                "ACDEFB", "ACDEFJ", "ACDEFO", "ACDEFU", "ACDEFZ", "ACDEFX",
                "ACDEF", "ACDEFG", len45, len45 + "S");

        assertEquals(Arrays.asList("ACDEFG", len45),
                read(database_scan.removeExceptionalChar(digested.getPath())));
    }

    @Test
    public void divideSendsOnlyXxxEntriesToDecoy() throws IOException {
        tmp.newFolder("dbscan");
        File fasta = write("s.fasta", ">T1", "PEPTIDEK", "AAAR", ">XXX_D1", "KEDITPEP", ">T2", "CCCK");

        String[] names = database_scan.divide(fasta.getPath());

        // Entries whose header starts with XXX_ go to the decoy file with their sequence lines,
        // and all others keep their order in the target file.
        assertEquals(Arrays.asList(">T1", "PEPTIDEK", "AAAR", ">T2", "CCCK"), read(names[0]));
        assertEquals(Arrays.asList(">XXX_D1", "KEDITPEP"), read(names[1]));
    }

    @Test
    public void removeOverlapDropsSharedDecoysAndWritesEachOnce() throws IOException {
        File target = write("t.8", "PEPTIDEK", "AAAAAAAR", "PEPTIDEK");
        File decoy = write("d.8", "AAAAAAAR", "WWWWWWWK", "WWWWWWWK");

        String[] names = database_scan.removeOverlap(target.getPath(), decoy.getPath());

        List<String> targetLines = read(names[0]);
        // A size of 2 shows the repeated PEPTIDEK is written once.
        assertEquals(2, targetLines.size());
        assertEquals(set("PEPTIDEK", "AAAAAAAR"), new HashSet<String>(targetLines));
        assertEquals(Arrays.asList("WWWWWWWK"), read(names[1]));
    }
}
