package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Part of the replacement server: the media it makes itself. Seed images are a plain placeholder,
 * a solid square whose colour comes from the image's name, so that two pictures tell apart; the
 * stand-in for Google's spoken clips (translate_tts) is a short WAV tone whose length follows the
 * text.
 */
final class Media {
    private Media() {
    }

    /** A PNG of one solid colour; thumbnails (a "thumb" folder in the path) are smaller. */
    static byte[] placeholder(String path) throws IOException {
        boolean thumb = path.contains("/thumb/");
        int width = thumb ? 160 : 480;
        int height = thumb ? 120 : 360;
        String name = path.substring(path.lastIndexOf('/') + 1);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, 0.85f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 16-bit mono PCM at 8 kHz, a 440 Hz tone of 0.12 s per character, 0.3 s to 5 s. */
    static byte[] tone(String text) {
        int rate = 8000;
        double seconds = Math.max(0.3, Math.min(5.0, 0.12 * (text == null ? 0 : text.length())));
        int samples = (int) (rate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        return wav.array();
    }
}
