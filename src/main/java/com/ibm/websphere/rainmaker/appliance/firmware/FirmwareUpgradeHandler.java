/*
 * Installs a firmware package by running tar through NativeProcess, always setting a working
 * directory so the archive paths can stay relative. upgrade unpacks the outer archive in a
 * temporary directory under the configured root. It then saves the current template and script
 * trees into a backup tarball and replaces them with the inner data archive, restoring the backup
 * if that extraction fails. Last, it copies any .scrypt2 files to a fixed directory. Each failed
 * step returns false.
 */
package com.ibm.websphere.rainmaker.appliance.firmware;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import zero.core.context.GlobalContext;

public class FirmwareUpgradeHandler {

	private static final String OUTER_FIRMWARE_NAME = "cloudburst.firmware";
	private static final String OUTER_TARBALL_NAME = OUTER_FIRMWARE_NAME;

    private static final String BACKUP_TARBALL_NAME = "oldfirmwaredata.tgz";

	private static final String TEMP_DIR = "firmwareTemp";

	private static final String TEMPLATE_DIR = "templates/rainmaker-templates/0";
	private static final String SCRIPTS_DIR = "rainmaker-scripts";
	private static final String FIRMWARE_DATA = "rainmaker-firmware-data.tgz";

	public FirmwareUpgradeHandler() {

	}

	/**
	 * Returns true only when every step succeeds, and the steps must keep this order: unpack, back
	 * up, check the data archive, wipe, extract, copy.
	 */
	public boolean upgrade(File firmware) {

		String rootDir = (String) GlobalContext.zget("/config/rainmaker/disk/root");
		File tempDirectory = new File(rootDir + "/" + TEMP_DIR);
		// Clears plain files left by an earlier run but keeps the uploaded file in case it already
		// sits there. listFiles gives null when the directory does not exist yet, and the loop
		// guard covers that case.
		File[] staleFiles = tempDirectory.listFiles();
		for(int i = 0; staleFiles != null && i < staleFiles.length; i++) {
			if(staleFiles[i].isFile() && !staleFiles[i].getAbsoluteFile().equals(firmware.getAbsoluteFile())) {
				staleFiles[i].delete();
			}
		}
		tempDirectory.mkdir();
		File outerTarball = new File(tempDirectory, OUTER_TARBALL_NAME);
		firmware.renameTo(outerTarball);
		
		// The relative archive name works only because the process runs with the temporary
		// directory as its working directory.
		String[] command = new String[] {"tar", "xf",  OUTER_TARBALL_NAME};
		NativeProcess np = new NativeProcess(command);
		boolean result = np.executeProcess(tempDirectory.getAbsolutePath());
		if(!result) {
            return false;
        }

        String firmwareBackupDir = (String) GlobalContext.zget("/config/rainmaker/firmwareBackupDir");
        // The backup directory is wiped and recreated, so it only ever holds the backup from this
        // run.
        wipeDirectory(firmwareBackupDir);
        (new File(firmwareBackupDir)).mkdir();
        // Creating both trees first means tar always has paths to archive, even on a first
        // install, because tar fails on a missing path and that would abort the upgrade.
        new File(rootDir + "/" + TEMPLATE_DIR).mkdirs();
        new File(rootDir + "/" + SCRIPTS_DIR).mkdirs();
        // The trees are archived by relative path, so extracting this file with rootDir as the
        // working directory puts them back where they were.
        command = new String[] {"tar", "czf", firmwareBackupDir + "/" + BACKUP_TARBALL_NAME, TEMPLATE_DIR, SCRIPTS_DIR};
        np = new NativeProcess(command);
        if(!np.executeProcess(rootDir)) {
            return false;
        }

        // This check comes before the wipe, so a package without the data archive leaves the
        // current trees untouched.
        if(!(new File(tempDirectory, FIRMWARE_DATA)).exists()) {
            return false;
        }

        //wipe out old data first
        wipeDirectory(rootDir + "/" + TEMPLATE_DIR);
        wipeDirectory(rootDir + "/" + SCRIPTS_DIR);

		File[] files = tempDirectory.listFiles();
		
		//only replace rainmaker-firmware-data.tgz:
		for(int i = 0; i < files.length; i++) {
			File f = files[i];
			if(f.getName().equals(FIRMWARE_DATA)) {
				// Moving the archive into rootDir lets the relative tar command below extract it
				// there.
				f.renameTo(new File(rootDir + "/" + f.getName()));
				
				command = new String[] {"tar", "xzf", f.getName()};
				np = new NativeProcess(command);
				// If extraction fails, the partial trees are wiped and the backup is unpacked over
				// rootDir. False is returned whatever the restore's outcome.
				if(!np.executeProcess(rootDir)) {
					wipeDirectory(rootDir + "/" + TEMPLATE_DIR);
					wipeDirectory(rootDir + "/" + SCRIPTS_DIR);
					np = new NativeProcess(new String[] {"tar", "xzf", firmwareBackupDir + "/" + BACKUP_TARBALL_NAME});
					np.executeProcess(rootDir);
					return false;
				}
				f.delete();
				break;
			}
		}

		//copy any scrypt2 files
		for(int i = 0; i < files.length; i++) {

            File f = files[i];

            if(f.getName().endsWith(".scrypt2") && !f.getName().equals(OUTER_FIRMWARE_NAME)) {
                File target = new File("/drouter/temporary/" + f.getName());
                copyFile(f, target);
                // copyFile prints its errors instead of throwing them, so success is judged by
                // whether the target exists and matches the source length.
                if(!target.exists() || target.length() != f.length()) {
                    return false;
                }
            }
		}

        return true;
	}

	/**
	 * Replaces outFile with a byte copy of inFile made through a 2048-byte buffer. Errors are
	 * printed and not thrown, so callers must check the result themselves.
	 */
	private void copyFile(File inFile, File outFile) {
        if(outFile.exists()) {
            outFile.delete();
        }

        BufferedInputStream input = null;
        BufferedOutputStream output = null;

        try {
            input = new BufferedInputStream(new FileInputStream(inFile));
            output = new BufferedOutputStream(new FileOutputStream(outFile));
            int maxBytes = 2048;
            byte[] buffer = new byte[maxBytes];
            int actualBytes;
            int count = 0;
            while ((actualBytes = input.read(buffer)) != -1) {
                output.write(buffer, 0, actualBytes);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even if the copy failed, and errors from closing are
            // dropped.
            try {
                if(input != null) {
                    input.close();
                }
                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {}
        }

	}

	/**
	 * Deletes a tree depth first: files, then subdirectories by recursion, then the directory
	 * itself, which File.delete can only remove once it is empty. A path that does not exist is a
	 * no-op.
	 */
	private void wipeDirectory(String dirPath) {

		File dir = new File(dirPath);
		if(!dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();

		for(int i = 0; i < files.length; i++) {
			File f = files[i];
			if(f.isDirectory()) {
				wipeDirectory(f.getAbsolutePath());
			}
			else if(f.isFile()) {
				f.delete();
			}
		}

		dir.delete();

	}

}
