/*
 * Splits a FASTA protein file into target and decoy entries and digests each into peptides cleaved
 * after K or R, allowing missed cleavages. It drops peptides by length and by unusual letters,
 * sorts them into files by length, and removes from each decoy length bucket any peptide also
 * present in the matching target bucket. main runs the stages in a fixed order: divide, digest,
 * removeExceptionalChar, divideLength, removeOverlap. Each stage reads the file path returned by
 * the previous one and writes a new file named by appending a suffix. All intermediates go into
 * scanFolder beside the input, which must already exist for FileWriter to succeed, and are deleted
 * at the end.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class database_scan {

    /**
     * Subfolder name joined onto the input's directory by both divide and removeFile, so the two
     * must agree.
     */
    static String scanFolder = "dbscan/";
    /**
     * How many following fragments digest joins onto each fragment; 2 gives each fragment plus up
     * to two longer concatenations.
     */
    static int missedCleavage = 2;
    static int ntt = 2;
	
	public static void main(String[] args) throws IOException {
        String sourFasta = args[0];
		System.out.println("start a program");

        // divide returns target first and decoy second; the flag loop below relies on that order.
        String[] targetDecoy = divide(sourFasta);
		
		ArrayList<String> digest = new ArrayList<String>();
		ArrayList<String> divideTarget = new ArrayList<String>();
		ArrayList<String> divideDecoy = new ArrayList<String>();
		ArrayList<String[]> removeOverlap = new ArrayList<String[]>();	
		
		for (String fasta : targetDecoy) {
			digest.add(removeExceptionalChar(digest(fasta)));
		}

		// flag 0 assigns the first digested file to target; every later one overwrites
		// divideDecoy.
		int flag = 0;
		for (String d : digest) {
			if (flag == 0) {
                divideTarget = divideLength(d);
			} else {
                divideDecoy = divideLength(d);				
			}
			flag++;
		}
		
		System.out.println("target same decoy TO DO");			
		// Indices 0 to 45 match the length buckets made by divideLength; buckets below 6 are empty
		// after filtering but are still processed.
		for (int i = 0; i < 46; i++) {
            removeOverlap.add(removeOverlap(divideTarget.get(i), divideDecoy.get(i)));
		}		

		// Output names come from bucket 0, e.g.
		// "data/dbscan/x.fasta.target.digest.excepChar.0.rmv.done".
		String[] result = new String[] {removeOverlap.get(0)[0]+".done", removeOverlap.get(0)[1]+".done"};

		BufferedWriter targetWriter = new BufferedWriter(new FileWriter(result[0]));
		BufferedWriter decoyWriter = new BufferedWriter(new FileWriter(result[1]));

        String targetLine = null;
		String decoyLine = null;

		// Counts are double, so the ratios below give Infinity or NaN instead of throwing when a
		// count is zero.
		double targetCnt = 0;
        double decoyCnt = 0;
		
		// Concatenating buckets in index order leaves each output grouped by ascending peptide
		// length, with HashSet order inside a bucket.
		for (int i = 0; i < 46; i++) {
            BufferedReader targetReader = new BufferedReader(new FileReader(removeOverlap.get(i)[0]));
            BufferedReader decoyReader = new BufferedReader(new FileReader(removeOverlap.get(i)[1]));

			targetLine = null;
			decoyLine = null;

			while((targetLine = targetReader.readLine()) != null) {
                targetWriter.append(targetLine+"\n");
                targetCnt++;
			}

			while((decoyLine = decoyReader.readLine()) != null) {
                decoyWriter.append(decoyLine+"\n");
                decoyCnt++;
			}
			
			targetReader.close();
		    decoyReader.close();
		}
				
		targetWriter.close();
		decoyWriter.close();
		// Runs after both writers are closed; the ".done" extension keeps the merged outputs from
		// being deleted.
		removeFile(new File(sourFasta).getAbsoluteFile().getParent());

		System.out.println("number of target peptide : " + targetCnt);
		System.out.println("number of decoy peptide : " + decoyCnt);		
		System.out.println("Unique peptide ratio(D/T) : " + decoyCnt/targetCnt);
		System.out.println("Unique peptide ratio(T/D) : " + targetCnt/decoyCnt);		

		System.out.println("End a program");
	}
	
	// 파일 삭제
	public static void removeFile(String fastaFolder) throws IOException{
		String path = fastaFolder+"/"+scanFolder;
		File fastaPath = new File(path);
		// list returns null when the folder is missing, which makes the loop throw
		// NullPointerException.
		String[] list = fastaPath.list();
		
		for (int i = 0; i < list.length; i++) {
			// 산출물
			String file = list[i];
            // Takes the text after the last dot. A name without a dot is compared whole and
            // deleted unless it equals a kept word.
            String extension = file.split("\\.")[file.split("\\.").length-1];

            if (!extension.equals("fasta") && !extension.equals("py") &&
                    !extension.equals("txt") && !extension.equals("done")) {
				File kFile = new File(path+file);
				kFile.delete();				
			}
		}
	}

    /**
     * Deduplicates both files through HashSets, writes every distinct target peptide, and writes
     * only the decoy peptides absent from the targets. Example: target A,B,B and decoy B,C,C give
     * target A,B and decoy C, and the line "2 2 1 3 3" is printed.
     */
    public static String[] removeOverlap(String targetFasta, String decoyFasta) throws IOException {
        String[] fileName = new String[] {targetFasta + ".rmv", decoyFasta + ".rmv"};

        BufferedReader targetReader = new BufferedReader(new FileReader(targetFasta));
        BufferedReader decoyReader = new BufferedReader(new FileReader(decoyFasta));

        BufferedWriter targetWriter = new BufferedWriter(new FileWriter(fileName[0]));
        BufferedWriter decoyWriter = new BufferedWriter(new FileWriter(fileName[1]));

        String targetLine = null;
        String decoyLine = null;

        Set<String> targetSet = new HashSet<String>();
        Set<String> decoySet = new HashSet<String>();

        int tOrgCnt = 0;
        int dOrgCnt = 0;

        while((targetLine = targetReader.readLine()) != null) {
            targetSet.add(targetLine);
            tOrgCnt++;
        }

        while((decoyLine = decoyReader.readLine()) != null) {
            decoySet.add(decoyLine);
            dOrgCnt++;
        }

        int tCnt = targetSet.size();
        int dDistinctCnt = decoySet.size();

        Iterator<String> iter = targetSet.iterator();
        while (iter.hasNext()) {
            targetWriter.append(iter.next()+"\n");
        }

        // Only the decoy set shrinks, so a peptide shared by both stays on the target side.
        decoySet.removeAll(targetSet);
        int dCnt = decoySet.size();
        int rmvCnt = dDistinctCnt - dCnt;

        System.out.println(tCnt+ " " +dDistinctCnt+ " " +rmvCnt+ " " +tOrgCnt+ " " +dOrgCnt);

        for (String s : decoySet) {
            decoyWriter.append(s+"\n");
        }

        targetSet.clear();
        decoySet.clear();
        targetReader.close();
        decoyReader.close();

        targetWriter.close();
        decoyWriter.close();

        return fileName;
    }

    /**
     * Opens 46 writers, one per possible length, and routes each line to the file whose index
     * equals its length.
     */
    public static ArrayList<String> divideLength(String digestedFasta) throws IOException {
        ArrayList<String> name = new ArrayList<String>();

        for (int i = 0; i < 46; i++) {
            name.add(digestedFasta+"."+i);
        }

        BufferedReader Reader = new BufferedReader(new FileReader(digestedFasta));

        ArrayList<BufferedWriter> writer = new ArrayList<BufferedWriter>();

        for (int i = 0; i < 46; i++) {
            writer.add(new BufferedWriter(new FileWriter(name.get(i))));
        }

        String line = null;

        while((line = Reader.readLine()) != null) {
            // Length is used directly as the index, so any line of 46 or more characters throws
            // IndexOutOfBoundsException. removeExceptionalChar's upper bound prevents this.
            writer.get(line.length()).append(line);
            writer.get(line.length()).newLine();
        }

        Reader.close();

        for (int i = 0; i < 46; i++) {
            writer.get(i).close();
        }

        return name;
    }


	// 예외문자 제거 (J, O, U, B, Z, X)
	public static String removeExceptionalChar(String digestedFasta) throws IOException {
        String noExcepChar = digestedFasta + ".excepChar";

        BufferedReader Reader = new BufferedReader(new FileReader(digestedFasta));
        BufferedWriter Writer = new BufferedWriter(new FileWriter(noExcepChar));

        String line = null;

        int cnt = 0;
		boolean excepChar = false;

		while((line = Reader.readLine()) != null) {
			// Maps any of B, J, O, U, Z, X to "@" and checks for "@", so a line already containing
			// "@" is also rejected.
			excepChar = line.replaceAll("B|J|O|U|Z|X","@").contains("@");
			// Keeps lengths 6 through 45 inclusive.
			if (!excepChar && line.length() > 5 && line.length() < 46) {
                Writer.append(line);
                Writer.newLine();
                cnt++;
            }
        }

		System.out.println("(6~45)count = " + cnt);

        Reader.close();
        Writer.close();

        return noExcepChar;
    }

    // 효소 절단
    public static String digest(String fasta) throws IOException {
        String digestedFasta = fasta + ".digest";

        BufferedReader Reader = new BufferedReader(new FileReader(fasta));
        BufferedWriter Writer = new BufferedWriter(new FileWriter(digestedFasta));

		String line = null;
		int cnt = 0;

		while((line = Reader.readLine()) != null) {
			ArrayList<String> fragments = new ArrayList<String>();

            int lastIndex = 0;
            // The '$' sentinel forces the trailing fragment after the last K or R to be emitted.
            // Headers still begin with '>' and are skipped.
            line = line + '$';

            if (line.startsWith(">")) continue;
            else {
                for (int i = 0; i < line.length(); i++) {
                    // Cleaves after every K or R with no exception; "AKBRC$" yields AK, BR, C.
                    if (line.charAt(i) == 'K' || line.charAt(i) == 'R' || line.charAt(i) == '$') {
                        if (line.charAt(i) == '$') {
                            // When the sequence ends in K or R, the sentinel would start an empty
                            // fragment, which is skipped.
                            if (lastIndex == i) continue;
                            fragments.add(line.substring(lastIndex, i));
                        } else {
                            fragments.add(line.substring(lastIndex, i + 1));
                        }
                        lastIndex = i + 1;
                    }
                }
                for (int i = 0; i < fragments.size(); i++) {
                    String digestedPeptide = fragments.get(i);
                    Writer.append(fragments.get(i));
                    Writer.newLine();
                    cnt++;

                    // Appends up to missedCleavage following fragments. For AK, BR, C the output
                    // is AK, AKBR, AKBRC, BR, BRC, C, six lines.
                    for (int j = i + 1; j <= i + missedCleavage; j++) {
                        if (fragments.size() > j) {
                            digestedPeptide = digestedPeptide + fragments.get(j);
                            Writer.append(digestedPeptide);
                            Writer.newLine();
                            cnt++;
                        }
                    }
                }
            }
            fragments.clear();
        }

        System.out.println("count = "+cnt);

        Reader.close();
        Writer.close();

        return digestedFasta;
	}

    // Target, Decoy 분리
	public static String[] divide(String sourFasta) throws IOException {
        String fileName = "";

        // Rebuilds the directory part and inserts scanFolder before the file name: "data/x.fasta"
        // becomes "data/dbscan/x.fasta", and "x.fasta" becomes "dbscan/x.fasta".
        for (int i = 0; i < sourFasta.split("/").length-1; i++) {
            fileName = fileName+sourFasta.split("/")[i]+"/";
        }

        fileName = fileName+scanFolder+sourFasta.split("/")[sourFasta.split("/").length-1];

        String[] fileNames = new String[] {fileName + ".target", fileName + ".decoy"};

		BufferedReader Reader = new BufferedReader(new FileReader(sourFasta));

		BufferedWriter targetWriter = new BufferedWriter(new FileWriter(fileNames[0]));
		BufferedWriter decoyWriter = new BufferedWriter(new FileWriter(fileNames[1]));

		String line = null;

		int targetCnt = 0;
		int decoyCnt = 0;
		int nextIsDecoy = 0; // 다음 줄이 decoy 서열이면 1

		while ((line = Reader.readLine()) != null) {

			// A header containing ">XXX" marks a decoy entry. Only the single next line goes to
			// the decoy file, and any further sequence lines fall through to target.
			if (line.contains(">XXX")) {
                decoyWriter.append(line);
                decoyWriter.newLine();
                nextIsDecoy = 1;
                continue;
            } else if (nextIsDecoy == 1) {
                decoyWriter.append(line);
                decoyWriter.newLine();
                // Sums sequence characters, not entries, for the printed residue counts.
                decoyCnt += line.length();
                nextIsDecoy =0;

                continue;
            } if (nextIsDecoy == 0) {
                targetWriter.append(line);
                targetWriter.newLine();

                if (!line.startsWith(">")) {
                    targetCnt += line.length();
                }
            }
        }

        System.out.println("target amino acid : " + targetCnt);
        System.out.println("decoy amino acid : " + decoyCnt);

        Reader.close();
		targetWriter.close();
		decoyWriter.close();

		return fileNames;
    }
}
