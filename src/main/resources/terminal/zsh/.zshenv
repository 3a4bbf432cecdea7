# Runs the user's own .zshenv, from their ZDOTDIR or else HOME, as zsh would have; then points zsh back here.
ZDOTDIR=${WTFCODE_USER_ZDOTDIR:-$HOME}
[[ -f $ZDOTDIR/.zshenv ]] && source $ZDOTDIR/.zshenv
ZDOTDIR=$WTFCODE_ZSH_STARTUP
