/*
 * Reads a class path resource as UTF-8 text and returns its lines trimmed, dropping blank lines
 * and lines that start with #.
 */
package kd.bos.ais.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 读取类路径下的配置文件
 */
public class ConfigFileUtil {

    private static Log log = LogFactory.getLog(ConfigFileUtil.class);

    private ConfigFileUtil() {
    }

    /**
     * 按行读取类路径下的文件，去掉首尾空白，跳过空行和#开头的注释行；文件不存在时返回空列表
     */
    public static List<String> loadFile(String fileName) {
        List<String> result = new ArrayList<>();
        // Resolved through this class's loader, so fileName is a resource path without a leading
        // slash.
        InputStream in = ConfigFileUtil.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            log.info(String.format("配置文件%s不存在", fileName));
            return result;
        }
        // The try-with-resources closes the reader and, with it, the stream; an IOException part
        // way through is logged, and the lines read before it are still returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming comes first, so indented comments such as "  # x" are skipped as well.
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    result.add(line);
                }
            }
        } catch (IOException e) {
            log.warn(String.format("读取配置文件%s遇到问题。%s", fileName, e.getMessage()), e);
        }
        return result;
    }
}
