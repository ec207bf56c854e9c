/*
 * Runs shell commands as root by starting "su" processes and writing command text to their stdin.
 * The permission grants, cache dropping and folder removal return without waiting: they close
 * stdin and sleep briefly, and never read output or exit status. RunProcess, RunIsProcessTest and
 * RunIsProcess collect the command's output and return it as text; RunIsProcess also posts it to
 * the PackageListHandler given to the constructor. mProcess is reassigned by each of the
 * non-waiting calls and only ever refers to the most recent su process.
 */
package com.belrarix.nativeuart.packageList;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PackageListConnector {
    /**
     * Log tag used by DropCaches and RemoveConfig.
     */
    static String TAG = "BELRARIX";
    private Context mContext;
    private PackageListHandler mPackageListHandler;

    /**
     * Starting su and closing its stdin at once runs an empty root session; an IOException is only
     * printed, so construction still succeeds with mProcess left null.
     */
    public PackageListConnector(Context context, PackageListHandler handler){
        mContext = context;
        mPackageListHandler = handler;
        try {
            mProcess = Runtime.getRuntime().exec("su");
            mProcess.getOutputStream().close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Last su process started by the constructor or a non-waiting method; overwritten on every
     * such call, so it is never a handle to an earlier command.
     */
    Process mProcess;

    /**
     * Wraps the text in single quotes so the shell reads it as one literal word; each embedded
     * quote becomes '\'' (close, escaped quote, reopen), so ab'c becomes 'ab'\''c'. A null
     * argument becomes the word 'null' through String.valueOf.
     */
    private static String quoteArg(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Writes "pm grant '<data>' android.permission.WRITE_EXTERNAL_STORAGE" to a new su shell, data
     * being the package name. Returns true once the text is written, whether or not pm succeeds;
     * false only if starting su or writing fails.
     */
    public boolean SetPermission(String data) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            String cmd = "pm grant "+quoteArg(data) + " android.permission.WRITE_EXTERNAL_STORAGE";
            // Strips newlines so the command stays on one line; the single newline appended next
            // is what makes the shell run it.
            cmd = cmd.replace("\n", "");
            mProcess.getOutputStream().write((cmd + "\n").getBytes());
            mProcess.getOutputStream().flush();
            // Closing stdin gives the shell end of input, so it exits after the one command.
            mProcess.getOutputStream().close();
            try {
                // The 100 ms pause is not a wait for completion, and an interrupt during it is
                // only printed.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same steps as SetPermission, granting READ_EXTERNAL_STORAGE instead.
     */
    public boolean SetReadPermission(String data) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            String cmd = "pm grant "+quoteArg(data) + " android.permission.READ_EXTERNAL_STORAGE";
            cmd = cmd.replace("\n", "");
            mProcess.getOutputStream().write((cmd + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean SetSuPermission(String data) {
        return true;
    }

    /**
     * Same steps as SetPermission, granting ACCESS_FINE_LOCATION.
     */
    public boolean SetFineLocation(String data) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            String cmd = "pm grant "+quoteArg(data) + " android.permission.ACCESS_FINE_LOCATION";
            cmd = cmd.replace("\n", "");
            mProcess.getOutputStream().write((cmd + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same steps as SetPermission, granting ACCESS_COARSE_LOCATION.
     */
    public boolean SetCoarseLocation(String data) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            String cmd = "pm grant "+quoteArg(data) + " android.permission.ACCESS_COARSE_LOCATION";
            cmd = cmd.replace("\n", "");
            mProcess.getOutputStream().write((cmd + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends data to the su shell verbatim, with no quoting, so it may hold several shell commands.
     * Unlike the grant methods it blocks in waitFor until the shell exits; any exception,
     * including an interrupt while waiting, yields false without a stack trace. The exit status is
     * never checked.
     */
    public boolean AppRun(String data) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            mProcess.getOutputStream().write((data + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            mProcess.waitFor();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs cmd through "su 0 sh -c" as an argument array, so cmd reaches sh -c as a single
     * argument with no extra quoting. Reads stdout only, until end of stream, and returns it
     * untrimmed; stderr is never read. An IOException is rethrown wrapped in a RuntimeException.
     */
    public String RunProcess(String cmd) throws RuntimeException {
        try {
            // 1. su 로 sh -c cmd 를 한 번의 exec로 처리 (인자 목록)
            Process process = Runtime.getRuntime().exec(new String[] {"su", "0", "sh", "-c", cmd});

            // 2. 결과 읽기 (스트림 데이터 수집용)
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            // 스트림이 끝날 때까지 블록킹되며 읽음
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            // The process is destroyed after stdout closes, without reading its exit code.
            process.destroy();

            return output.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs "echo 3 > /proc/sys/vm/drop_caches" as root, asking the Linux kernel to drop the page
     * cache plus reclaimable dentries and inodes. Failures are only printed, and the log line is
     * written even if the command fails inside the shell.
     */
    public void DropCaches() {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            String cmd = "echo 3 > /proc/sys/vm/drop_caches";
            cmd = cmd.replace("\n", "");
            mProcess.getOutputStream().write((cmd + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, "Clean drop caches");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses one su shell for two commands, removing the Output and then the Icon folders. stdin
     * stays open after the first so the same shell can take the second, and is closed only after
     * it, letting the shell exit. Each log line follows a 100 ms pause, not confirmation that rm
     * finished.
     */
    public void RemoveConfig() {
        try {
            Process process = Runtime.getRuntime().exec("su");

            String cmd = "rm -r /sdcard/Android/data/com.belrarix.smt/Output/";
            cmd = cmd.replace("\n", "");
            process.getOutputStream().write((cmd + "\n").getBytes());
            process.getOutputStream().flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            Log.d(TAG, "Remove Config");

            cmd = "rm -r /sdcard/Android/data/com.belrarix.smt/Icon/";
            cmd = cmd.replace("\n", "");
            process.getOutputStream().write((cmd + "\n").getBytes());
            process.getOutputStream().flush();
            process.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, "Remove Icons");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns stdout and stderr merged and trimmed. Both streams are drained on separate threads
     * so neither pipe can fill and stall the command; the latch reaches zero once both reach end
     * of stream. Lines from the two streams may interleave in any order, while StringBuffer keeps
     * each append whole.
     */
    public String RunIsProcessTest(String cmd) throws IOException {
        StringBuffer output = new StringBuffer();

        // stdout, stderr 읽기 스레드 두 개를 기다리기 위해 초기값을 2로 설정
        final CountDownLatch latch = new CountDownLatch(2);
        Process process = Runtime.getRuntime().exec("su", null, null);

        try {
            // 명령어를 전달
            DataOutputStream dos = new DataOutputStream(process.getOutputStream());
            dos.writeBytes(cmd + "\n");
            dos.flush();
            // Closing stdin makes the shell exit after cmd, which is what lets both streams reach
            // end of stream.
            dos.close();

            // 1. 표준 출력(stdout) 읽기 스레드
            new Thread() {
                @Override
                public void run() {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        latch.countDown(); // 완료되었으므로 카운트 감소
                    }
                }
            }.start();

            // 2. 표준 에러(stderr) 읽기 스레드
            new Thread() {
                @Override
                public void run() {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        latch.countDown(); // 완료되었으므로 카운트 감소
                    }
                }
            }.start();

            // 3. 읽기 스레드들이 종료될 때까지 최대 10초 기다림
            try {
                // If either stream stays open past 10 seconds the timeout becomes an IOException,
                // which the catch below turns into the returned text instead of a throw.
                boolean completed = latch.await(10, TimeUnit.SECONDS);
                if (!completed) {
                    throw new IOException("Command execution timed out.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interrupt into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Command execution interrupted.", e);
            }

            // 4. 읽기가 완전히 끝난 후 프로세스 종료 대기
            process.waitFor();

        } catch (Exception e) {
            // The result is then the exception's text, e.g. "java.io.IOException: Command
            // execution timed out."; only an exception from exec itself propagates out of the
            // method.
            return e.toString();
        } finally {
            // 프로세스 리소스 정리
            process.destroy();
        }

        return output.toString().trim();
    }

    /**
     * Like RunIsProcessTest but with no timeout, after an initial 100 ms pause. When stderr ends,
     * its thread posts the text collected so far to mPackageListHandler as message what=21 with
     * arg1 and arg2 of 0, or the IOException text on a read failure. Only an exception from exec
     * propagates; later failures return the exception's text.
     */
    public String RunIsProcess(String cmd) throws IOException {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        StringBuffer output = new StringBuffer();
        Process process = Runtime.getRuntime().exec("su", null, null);
        try {
            DataOutputStream dos = new DataOutputStream(process.getOutputStream());
            dos.writeBytes(cmd + "\n");
            dos.flush();
            dos.close();

            // 표준 출력 읽기 스레드
            Thread outReader = new Thread() {
                @Override
                public void run() {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // 스트림 정리 (프로세스는 두 스레드가 끝난 뒤 정리)
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            outReader.start();


            // 표준 에러 읽기 후 결과(또는 예외 메세지)를 핸들러로 전달
            Thread errReader = new Thread() {
                @Override
                public void run() {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line + "\n");
                        }
                        Message msg = mPackageListHandler.obtainMessage(21, 0, 0, output.toString());
                        mPackageListHandler.sendMessage(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Message msg = mPackageListHandler.obtainMessage(21, 0, 0, e.toString());
                        mPackageListHandler.sendMessage(msg);
                    } finally {
                        // 스트림 정리 (프로세스는 두 스레드가 끝난 뒤 정리)
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            errReader.start();

            // Waiting for exit and then joining both readers ensures every line is appended before
            // output is returned, so destroy only cleans up a finished process.
            process.waitFor();
            outReader.join();
            errReader.join();
            process.destroy();
        } catch (Exception ex) {
            return ex.toString();
        }

        return output.toString().trim();
    }

}
