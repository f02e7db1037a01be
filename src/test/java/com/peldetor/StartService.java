package com.peldetor;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the host here, as Android's am startservice:
 * mvn -q test -Dtest=StartService -Dam="-n AudioCacheService -a com.peldetor.AudioCache.action.START"
 * -n service class, -a action, --es/--ez/--ei/--el key value for string, boolean, int and long extras (an int may
 * be a resource's name, such as array/NAME, for its id); ";" starts another Intent once the first has settled;
 * --playlist ID stands in for the player, which hands the playlist manager a current playlist (empty, with that id).
 * It prints each service it creates and each local broadcast the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        host.verbose = true;
        // Commands are split on ";", and each settles before the next starts.
        for (String command : System.getProperty("am", "").split(";"))
        {
            Intent intent = new Intent();
            // Arguments split on whitespace, so a string extra can't hold a space.
            String[] args = command.trim().split("\\s+");
            for (int i = 0; i < args.length; ++i)
            {
                switch (args[i])
                {
                    // Only the simple class name is given; the package is added here.
                    case "-n": intent.setClassName(host.app, "com.peldetor." + args[++i]); break;
                    case "-a": intent.setAction(args[++i]); break;
                    // Each option takes its values with ++i, left to right, so key comes before
                    // value; a missing value throws.
                    case "--es": intent.putExtra(args[++i], args[++i]); break;
                    case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); break;
                    case "--el": intent.putExtra(args[++i], Long.parseLong(args[++i])); break;
                    case "--ei":
                        String key = args[++i], value = args[++i];
                        // A name such as array/NAME is looked up as a resource id, and an unknown
                        // name gives 0.
                        intent.putExtra(key, value.contains("/")
                            ? host.app.getResources().getIdentifier(value, null, host.app.getPackageName())
                            : Integer.parseInt(value));
                        break;
                    case "--playlist":
                        PlaylistManager.setCurrentPlaylist(
                            new Playlist.PlaylistBuilder(args[++i], args[i]).build());
                        break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
            // A command with no -n, such as only --playlist, starts nothing but still settles.
            if (intent.getComponent() != null) host.start(intent);
            host.settle();
        }
    }
}
