package com.solrafen.common.yaml;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public final class YamlHelper
{
    private YamlHelper()
    {
    }

    /**
     * A parser that keeps every scalar a String: "3306" and "true" are not made numbers or
     * booleans, so the values can go into Properties as they are.
     */
    public static Yaml createStringParser()
    {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        Resolver stringsOnly = new Resolver()
        {
            @Override
            protected void addImplicitResolvers()
            {
                // no implicit types: every plain scalar stays a String
            }
        };
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions, stringsOnly);
    }
}
